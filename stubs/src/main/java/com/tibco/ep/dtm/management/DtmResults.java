// Stand-in for the admin tool: a command's results, read from its tab-separated output: the
// column names, their ColumnType names, then one line a row.
package com.tibco.ep.dtm.management;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DtmResults {

    private final DtmRow m_headers;
    private final List<ColumnType> m_columnTypes = new ArrayList<>();
    private final DtmResultSet m_resultSet;

    DtmResults(final List<String> lines) {
        m_headers = row(lines.get(0));
        for (final String type : row(lines.get(1)).getColumns()) {
            m_columnTypes.add(ColumnType.valueOf(type));
        }
        final List<DtmRow> rows = new ArrayList<>();
        for (final String line : lines.subList(2, lines.size())) {
            rows.add(row(line));
        }
        m_resultSet = new DtmResultSet(rows);
    }

    private static DtmRow row(final String line) {
        return new DtmRow(Arrays.asList(line.split("\t", -1)));
    }

    public DtmRow getHeaders() {
        return m_headers;
    }

    public List<ColumnType> getColumnTypes() {
        return m_columnTypes;
    }

    public DtmResultSet getResultSet() {
        return m_resultSet;
    }

    public String prettyPrint() {
        final StringBuilder text = new StringBuilder(String.join(" | ", m_headers.getColumns()));
        for (final DtmRow row : m_resultSet.getRows()) {
            text.append('\n').append(String.join(" | ", row.getColumns()));
        }
        return text.toString();
    }
}
