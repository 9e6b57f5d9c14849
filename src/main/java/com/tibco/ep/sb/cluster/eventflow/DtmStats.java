/*
 * StreamBase operator that turns schema discovery tuples into running statistic collection tasks
 * and relays what they collect. An ADD_STATISTIC tuple for a node service deserializes a
 * NodeCommand, starts a DtmStatTask and files it under the service name. REMOVE_SERVICE stops and
 * drops that service's tasks, and shutdown stops every task. The tasks call back into results,
 * dataCollectionError and sendStatusTuple. Rows become tuples on port 0; status and error messages
 * go out on port 1.
 */
package com.tibco.ep.sb.cluster.eventflow;

import com.streambase.sb.Schema;
import com.streambase.sb.StreamBaseException;
import com.streambase.sb.Timestamp;
import com.streambase.sb.Tuple;
import com.streambase.sb.TupleException;
import com.streambase.sb.adapter.common.AdapterUtil;
import com.streambase.sb.operator.Operator;
import com.streambase.sb.operator.Parameterizable;
import com.streambase.sb.operator.TypecheckException;
import com.tibco.ep.dtm.management.DtmResults;
import com.tibco.ep.dtm.management.DtmRow;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;

/**
 * Wraps metric data table rows with named fields
 *
 */

public class DtmStats extends Operator implements Parameterizable, DtmStatTask.CallBackHandler {
    private static final long serialVersionUID = 1L;

    private final Logger m_logger;

    private final String OPERATOR_NAME = DtmStats.class.getSimpleName();

    // User Interface display name for this operator
    private static final String LONG_DISPLAY_NAME = "Cluster Monitor Node Statistics Operator";
    private static final String SHORT_DISPLAY_NAME = "Node Statistics";

    /**
     * Tasks for each service name. Only processTuple and shutdown touch this map, while the tasks
     * call back into this operator from their own threads.
     */
    private final HashMap<String, ArrayList<DtmStatTask>> m_statTasks = new HashMap<>();
    /**
     * Atomic because results can run at once on several task threads; the first record id issued
     * is 1.
     */
    private final AtomicLong m_recordIds = new AtomicLong(0);

    private Schema m_statusSchema;
    private Schema m_statisticOutputSchema;

    private static final int TABLE_CREATE_INPUT_PORT = 0;
    private static final int STATISTIC_OUTPUT_PORT = 0;
    private static final int STATUS_OUTPUT_PORT = 1;

    /**
     * Create the DtmStats operator object
     */
    public DtmStats() {
        m_logger = getLogger();
        // One input port and two output ports: statistics on port 0, status on port 1.
        setPortHints(1, 2);
        setDisplayName(LONG_DISPLAY_NAME);
        setShortDisplayName(SHORT_DISPLAY_NAME);
    }

    /**
     * Typcheck an operator's input schemas and parameters and set its output schemas.
     */
    @Override
    public void typecheck() throws TypecheckException {
        requireInputPortCount(1);
        final Schema schema0 = getInputSchema(TABLE_CREATE_INPUT_PORT);
        AdapterUtil.validateSchema(this, SchemaDiscoverySchemaHelper.SCHEMA, schema0, true, TABLE_CREATE_INPUT_PORT, "tableCreate", null, true, null);

        setOutputSchema(STATISTIC_OUTPUT_PORT, StatisticOutputSchemaHelper.SCHEMA);
        setOutputSchema(STATUS_OUTPUT_PORT, StatusSchemaHelper.SCHEMA);
    }

    /**
     * (non-Javadoc)
     * @see com.streambase.sb.operator.Operator#init()
     */
    @Override
    public void init() throws StreamBaseException {
        super.init();
        m_logger.debug("DtmStats operator initializing");
        // Fetch the operator output schemas
        m_statisticOutputSchema = getOutputSchema(STATISTIC_OUTPUT_PORT);
        // Cached for the callbacks, which build output tuples on task threads.
        m_statusSchema = getOutputSchema(STATUS_OUTPUT_PORT);
    }


    /**
     * Will be invoked when the operator is stopped, either by the application or during shutdown of the container. Stops all data collection tasks.
     */
    @Override
    public void shutdown() {
        // Tasks are only signalled, not joined, and stay in the map; each thread exits after its
        // current collection attempt.
        for (final ArrayList<DtmStatTask> statTaskList : m_statTasks.values()) {
            for (final DtmStatTask dtmStatTask : statTaskList) {
                dtmStatTask.stop();
            }
        }
    }

    /**
     * (non-Javadoc)
     * @see com.streambase.sb.operator.Operator#processTuple(int, com.streambase.sb.Tuple)
     */
    @Override
    public void processTuple(final int inputPort, final Tuple dataTuple) throws StreamBaseException {
        m_logger.debug(String.format("DtmStats.processTuple(): %s", dataTuple.toString(true)));

        final String serviceName = dataTuple.getString(SchemaDiscoverySchemaHelper.IDX_FIELD_SERVICE_NAME);
        final String serviceType = dataTuple.getString(SchemaDiscoverySchemaHelper.IDX_FIELD_SERVICE_TYPE);
        final String tableCommand = dataTuple.getString(SchemaDiscoverySchemaHelper.IDX_FIELD_TABLE_COMMAND);

        // Filter out service types other than node at the Event Flow level
        if (! serviceType.equals(Common.NODE_SERVICE_TYPE)) {
            // Only node services are handled; a tuple of any other type is logged and dropped.
            m_logger.warn(OPERATOR_NAME + " ignoring non-node serviceType tuple: " + dataTuple.toString(true));
            return;
        }

        //
        // Handle each command
        //
        if (tableCommand.equals(Common.ADD_STATISTIC_COMMAND)) {
            // The blob holds a serialized StatCommand. The cast expects a NodeCommand, so any
            // other subclass throws ClassCastException.
            final NodeCommand nodeCommand = (NodeCommand) StatCommand.deserialize(dataTuple.getBlobBuffer(SchemaDiscoverySchemaHelper.IDX_FIELD_STAT_COMMAND));
            final DtmStatTask dtmStatTask = new DtmStatTask(this, serviceName, nodeCommand);
            // Each ADD_STATISTIC adds another task to the service's list; a repeated tuple starts
            // a second task rather than replacing the first.
            final ArrayList<DtmStatTask> statTaskList = m_statTasks.computeIfAbsent(serviceName, k -> new ArrayList<>());
            statTaskList.add(dtmStatTask);
            // start sends the STARTED status tuple on this thread before the collection thread
            // begins.
            dtmStatTask.start();

        } else {
            // Any other command is treated as a removal, and this check runs only when assertions
            // are enabled.
            assert tableCommand.equals(Common.REMOVE_SERVICE_COMMAND) : OPERATOR_NAME + " unexpected tableCommand: " + dataTuple.toString(true);
            // Dropping the list lets a later ADD_STATISTIC for the same service begin a fresh one;
            // an unknown service is ignored.
            final ArrayList<DtmStatTask> statTaskList = m_statTasks.remove(serviceName);
            if (statTaskList != null) {
                for (final DtmStatTask dtmStatTask : statTaskList) {
                    dtmStatTask.stop();
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see com.tibco.ep.sb.cluster.eventflow.DtmStatTask.CallBackHandler#sendStatusTuple(java.lang.String, java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public void sendStatusTuple(final String serviceName, final String tableName, final String action, final String message) {
        Tuple outputTuple = null;
        try {
            // Service type is always node, since only node tuples start tasks.
            outputTuple = StatusSchemaHelper.createTuple(m_statusSchema, serviceName, Common.NODE_SERVICE_TYPE, tableName, action, message);
            m_logger.debug(OPERATOR_NAME + ".sendStatusTuple: " + outputTuple.toString(true));
            sendOutput(STATUS_OUTPUT_PORT, outputTuple);
        } catch (final StreamBaseException e) {
            // Failures are logged, not thrown, because this can run on a task thread. The logged
            // tuple is null if it was never created.
            m_logger.warn(MessageFormat.format("{0}: sending tuple {1} to port {2} failed {3}", OPERATOR_NAME, outputTuple, STATUS_OUTPUT_PORT, e.getMessage()));
        }
    }

    /* (non-Javadoc)
     * @see com.tibco.ep.sb.cluster.eventflow.DtmStatTask.CallBackHandler#dataCollectionError(java.lang.String, com.tibco.ep.sb.cluster.eventflow.NodeCommand, java.lang.String)
     */
    @Override
    public void dataCollectionError(final String serviceName, final NodeCommand nodeCommand, final String errorMessage) {
        m_logger.warn(MessageFormat.format("{0}: data collection command {1} {2} failed for table {3}: {4}",
                OPERATOR_NAME,
                nodeCommand.adminCommand,
                nodeCommand.adminTarget,
                nodeCommand.tableName,
                errorMessage));
        // The error reaches downstream as a status tuple whose message is the error text after
        // "ERROR: ", for example "ERROR: timeout".
        sendStatusTuple(serviceName, nodeCommand.tableName, Common.ACTION_DATA_COLLECTION, "ERROR: " + errorMessage);
    }

    /* (non-Javadoc)
     * @see com.tibco.ep.sb.cluster.eventflow.DtmStatTask.CallBackHandler#results(java.lang.String, com.tibco.ep.sb.cluster.eventflow.NodeCommand, com.tibco.ep.dtm.management.DtmResults)
     */
    @Override
    public void results(final String serviceName, final NodeCommand nodeCommand, final DtmResults results) {
        // Each row of the result set becomes one tuple of the command's schema. All rows from one
        // result share a single timestamp and get increasing record ids.
        final Schema schema = nodeCommand.schema;
        final List<DtmRow> rows = results.getResultSet().getRows();
        final List<Schema.Field> schemaFields = schema.fields();
        final Timestamp timestamp = Timestamp.now();
        for (final DtmRow row : rows) {
            final List<String> columns = row.getColumns();
            // The schema has two more fields than the statistic columns
            assert (schemaFields.size() == columns.size() + 2) : "Mismatched schema and statistic data, schema : " + schema.toHumanString() + ", data: " + results.prettyPrint();

            final Tuple tuple = schema.createTuple();
            int index;
            try {
                // node data schema service name field
                tuple.setField(Common.SERVICE_FIELD_IDX, serviceName);
                // node data schema record id field
                tuple.setLong(Common.RECORD_ID_FIELD_IDX, m_recordIds.incrementAndGet());
                // node data schema time field
                tuple.setField(Common.TIME_FIELD_IDX, timestamp);
                // Column 0 is not copied, and column i goes to schema field i+2. With 4 columns,
                // fields 3, 4 and 5 receive columns 1, 2 and 3.
                index = 1;
            } catch (final TupleException e) {
                m_logger.warn(MessageFormat.format("{0} failed setting tuple: {1}", OPERATOR_NAME, e.getMessage()));
                // A failure on the leading fields abandons this row and every remaining row of the
                // result.
                return;
            }
            while (index < columns.size()) {
                final Schema.Field field = schemaFields.get(index + 2);
                try {
                    // A value the field cannot take throws TupleException and stops the whole
                    // result set; rows already sent stay sent.
                    tuple.setField(field, columns.get(index));
                    ++index;
                } catch (final TupleException e) {
                    // Log warning and stop processing the results
                    m_logger.warn("Conversion of node statistic column data \"" + columns.get(index) + "\" failed for field " + field);
                    return;
                }
            }
            // Send the tuple
            sendStatisticTuple(nodeCommand, tuple);
        }
    }

    /**
     * Wraps the statistic tuple with its table name in the statistic output schema and sends it on
     * port 0, logging instead of throwing on failure.
     */
    private void sendStatisticTuple(final NodeCommand nodeCommand, final Tuple dataTuple) {
        Tuple relayTuple = null;
        try {
            relayTuple = StatisticOutputSchemaHelper.createTuple(m_statisticOutputSchema, nodeCommand.tableName, dataTuple);
            m_logger.trace(OPERATOR_NAME + ".sendStatisticsTuple: " + relayTuple.toString(true));
            sendOutput(STATISTIC_OUTPUT_PORT, relayTuple);
        } catch (final StreamBaseException e) {
            m_logger.warn(MessageFormat.format("Sending tuple {0} to port {1} failed {2}", relayTuple, STATISTIC_OUTPUT_PORT, e.getMessage()));
        }
    }

}
