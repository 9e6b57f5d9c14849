// Stand-in for the admin tool: one line of a command's results.
package com.tibco.ep.dtm.management;

import java.util.List;

public class DtmRow {

    private final List<String> m_columns;

    DtmRow(final List<String> columns) {
        m_columns = columns;
    }

    public List<String> getColumns() {
        return m_columns;
    }

    public String getColumn(final int index) {
        return m_columns.get(index);
    }
}
