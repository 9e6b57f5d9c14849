// Stand-in for the admin tool: told how a command runs.
package com.tibco.ep.dtm.management;

public interface IDtmProgress {

    void start();

    void status(String source, String message);

    void error(String source, String message);

    void results(DtmResults results);

    void complete();

    void failed(int returnCode);

    void cancel();
}
