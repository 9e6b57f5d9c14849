// Stand-in for the table server itself, in this process: each table's status, and the LVTables
// queries that follow one table's row by the predicate Name=="<table>".
package com.streambase.liveview.client;

import com.streambase.sb.CompleteDataType;
import com.streambase.sb.Schema;
import com.streambase.sb.Tuple;
import com.streambase.sb.TupleException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class TableServer {

    private static final String LVTABLES = "LVTables";
    private static final Pattern BY_NAME = Pattern.compile("Name==\"(.*)\"");
    private static final Schema LVTABLES_SCHEMA = new Schema(LVTABLES, new Schema.Field[] {
        new Schema.Field("Name", CompleteDataType.forString()),
        new Schema.Field("StatusENUM", CompleteDataType.forString()),
        new Schema.Field("StatusMessage", CompleteDataType.forString())
    });

    private static final Map<String, Table.TableStatus> TABLES = new HashMap<>();
    private static final Map<String, List<Query>> QUERIES = new HashMap<>();

    private TableServer() {
    }

    static synchronized void create(final String name) throws LiveViewException {
        if (TABLES.containsKey(name)) {
            throw new LiveViewException(LiveViewExceptionType.TABLE_ALREADY_EXISTS, "table " + name + " exists");
        }
        TABLES.put(name, Table.TableStatus.DEFINED);
        for (final Query query : QUERIES.getOrDefault(name, List.of())) {
            query.m_listener.tupleAdded(new TupleAddedEvent(row(name)));
        }
    }

    static synchronized void start(final String name) throws LiveViewException {
        final Table.TableStatus status = TABLES.get(name);
        if (status == null) {
            throw new LiveViewException(LiveViewExceptionType.NO_SUCH_TABLE, "no table " + name);
        }
        if (status == Table.TableStatus.ENABLED) {
            throw new LiveViewException(LiveViewExceptionType.TABLE_IS_ALREADY_RUNNING, "table " + name + " is running");
        }
        TABLES.put(name, Table.TableStatus.ENABLED);
        for (final Query query : QUERIES.getOrDefault(name, List.of())) {
            query.m_listener.tupleUpdated(new TupleUpdatedEvent(row(name)));
        }
    }

    static synchronized void register(final Query query) {
        final Matcher byName = BY_NAME.matcher(query.m_config.m_predicate);
        // This stub serves only LVTables queries whose whole predicate has the form
        // Name=="<table>" and reports any other query as NO_SUCH_TABLE, whereas the real table
        // server answers queries on any table with any predicate.
        if (!LVTABLES.equals(query.m_config.m_table) || !byName.matches()) {
            query.m_listener.exceptionRaised(new QueryExceptionEvent(new LiveViewException(
                    LiveViewExceptionType.NO_SUCH_TABLE, "cannot query " + query.m_config.m_table + " where "
                            + query.m_config.m_predicate)));
            return;
        }
        final String name = byName.group(1);
        query.m_listener.snapshotBegin(new BeginSnapshotEvent());
        if (TABLES.containsKey(name)) {
            query.m_listener.tupleAdded(new TupleAddedEvent(row(name)));
        }
        query.m_listener.snapshotEnd(new EndSnapshotEvent());
        QUERIES.computeIfAbsent(name, n -> new ArrayList<>()).add(query);
    }

    static synchronized void unregister(final Query query) {
        QUERIES.values().forEach(queries -> queries.remove(query));
    }

    private static Tuple row(final String name) {
        final Tuple row = LVTABLES_SCHEMA.createTuple();
        try {
            row.setString(0, name);
            row.setString(1, TABLES.get(name).name());
            row.setString(2, "");
        } catch (final TupleException e) {
            throw new IllegalStateException(e);
        }
        return row;
    }
}
