// Stand-in for the admin tool: the rows of a command's results.
package com.tibco.ep.dtm.management;

import java.util.List;

public class DtmResultSet {

    private final List<DtmRow> m_rows;

    DtmResultSet(final List<DtmRow> rows) {
        m_rows = rows;
    }

    public List<DtmRow> getRows() {
        return m_rows;
    }
}
