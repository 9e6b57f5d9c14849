// Stand-in for the admin tool: where the tool is installed.
package com.tibco.ep.dtm.management;

import java.nio.file.Path;

public class DtmContext {

    final Path m_home;

    public DtmContext(final Path home) {
        m_home = home;
    }
}
