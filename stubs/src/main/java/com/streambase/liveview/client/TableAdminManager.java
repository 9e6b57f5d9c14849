// Stand-in for the table server's client: creates and starts tables.
package com.streambase.liveview.client;

import com.streambase.sb.Schema;

public class TableAdminManager {

    public void createTable(final String name, final String description, final Schema schema, final String[] keys)
            throws LiveViewException {
        TableServer.create(name);
    }

    public void startTables(final String[] names) throws LiveViewException {
        for (final String name : names) {
            TableServer.start(name);
        }
    }
}
