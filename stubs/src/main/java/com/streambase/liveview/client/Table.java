// Stand-in for the table server's client: a table and its states.
package com.streambase.liveview.client;

public interface Table {

    enum TableStatus {
        DEFINED, ENABLED, ERROR
    }
}
