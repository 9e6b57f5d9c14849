/*
 * Turns schema discovery tuples into periodic table trim requests. Each ADD_STATISTIC tuple for a
 * table name not yet seen creates and starts one TableTrimmerTask, passing this operator as its
 * callback handler with the stat command's row age limit and check interval. Through that handler,
 * sendTrimTuple emits a table name and delete predicate on output port 0, and sendStatusTuple
 * emits progress on port 1. The output schemas are captured in typecheck and init, so the
 * callbacks rely on init having run; shutdown stops every task.
 */
package com.tibco.ep.sb.cluster.eventflow;

import com.streambase.sb.Schema;
import com.streambase.sb.StreamBaseException;
import com.streambase.sb.Tuple;
import com.streambase.sb.TupleException;
import com.streambase.sb.adapter.common.AdapterUtil;
import com.streambase.sb.operator.Operator;
import com.streambase.sb.operator.Parameterizable;
import com.streambase.sb.operator.TypecheckException;

import java.text.MessageFormat;
import java.util.HashMap;

import org.slf4j.Logger;

/**
 * Takes a tuple from the schema discovery operator and configures the desired
 * trim parameters for the cluster monitor table.
 *
 */
public class TableTrimmer extends Operator implements Parameterizable, TableTrimmerTask.CallBackHandler {

	private static final long serialVersionUID = 1L;
	private final Logger m_logger;
	private final String OPERATOR_NAME = TableTrimmer.class.getSimpleName();

	private static final String LONG_DISPLAY_NAME = "Cluster Monitor Table Trimming Operator";
	private static final String SHORT_DISPLAY_NAME = "Table Trimmer";

	private Schema m_statusSchema;
	private Schema m_tableTrimSchema;

	// The active tasks, one task per table being trimmed
	private final HashMap<String, TableTrimmerTask> m_tableTrimmerTasks = new HashMap<String, TableTrimmerTask>();

	/**
	 * Input port 0 and trim output port 0 share an index but are separate directions; status goes
	 * to output port 1, matching setPortHints(1, 2).
	 */
	private static final int TRIM_TABLE_INPUT_PORT = 0;
	private static final int TRIM_TABLE_OUTPUT_PORT = 0;
	private static final int STATUS_OUTPUT_PORT = 1;


	/**
	 * default operator constructor
	 */
	public TableTrimmer() {
		m_logger = this.getLogger();
		setPortHints(1, 2);
		setDisplayName(LONG_DISPLAY_NAME);
		setShortDisplayName(SHORT_DISPLAY_NAME);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void typecheck() throws TypecheckException {
		requireInputPortCount(1);


		Schema inputSchema = getInputSchema(TRIM_TABLE_INPUT_PORT);
		// The input must match the discovery schema, since processTuple reads serviceType,
		// tableName, tableCommand and the serialized stat command from it.
		AdapterUtil.validateSchema(this, SchemaDiscoverySchemaHelper.SCHEMA, inputSchema, true, TRIM_TABLE_INPUT_PORT,
			"TrimTableInputPort", null, true, null);

		setOutputSchema(TRIM_TABLE_OUTPUT_PORT, TableTrimmerSchemaHelper.SCHEMA);
		setOutputSchema(STATUS_OUTPUT_PORT, StatusSchemaHelper.SCHEMA);

		m_statusSchema = getOutputSchema(STATUS_OUTPUT_PORT);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void init() throws StreamBaseException {
		super.init();
		// The trim schema is captured only here, not in typecheck, so sendTrimTuple depends on
		// init having run before any task starts.
		m_tableTrimSchema = getOutputSchema(TRIM_TABLE_OUTPUT_PORT);
		m_statusSchema = getOutputSchema(STATUS_OUTPUT_PORT);

		m_logger.debug(OPERATOR_NAME + " adapter initializing");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void shutdown() {
		for (TableTrimmerTask tableTrimmerTask : m_tableTrimmerTasks.values()) {
			tableTrimmerTask.stop();
		}
		// Clearing the map means a tuple for the same table arriving afterwards would start a
		// fresh task.
		m_tableTrimmerTasks.clear();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
		m_logger.debug(MessageFormat.format("{0} processing tuple: {1}", OPERATOR_NAME, tuple.toString(true)));
		try {
			String serviceType = tuple.getString("serviceType");
			String tableName = tuple.getString("tableName");


			String tableCommand = tuple.getString("tableCommand");
			// REMOVE_SERVICE returns before any stat command is read, and a trimmer already
			// running for that table keeps running.
			if (tableCommand.equals("REMOVE_SERVICE")) {
				return;	// Nothing to do at this time
			}
			// Only checked with assertions enabled; otherwise any other command is handled as
			// ADD_STATISTIC.
			assert tableCommand.equals("ADD_STATISTIC")
				: "Unexpected tableCommand: " + tableCommand;
			StatCommand statCommand = StatCommand
				.deserialize(tuple.getBlobBuffer(SchemaDiscoverySchemaHelper.IDX_FIELD_STAT_COMMAND));
			// One task per table name, whatever the service type, so the first tuple's age limit
			// and interval win and later duplicates are ignored.
			if (!m_tableTrimmerTasks.containsKey(tableName)) {
				TableTrimmerTask tableTrimmerTask = new TableTrimmerTask(this, serviceType, tableName,
					statCommand.rowAgeLimitSeconds, statCommand.rowCheckIntervalSeconds);
				m_tableTrimmerTasks.put(tableName, tableTrimmerTask);
				tableTrimmerTask.start();
			}

		} catch (final TupleException e) {
			// A missing or mistyped field drops the tuple after logging, with no status tuple
			// emitted.
			if (m_logger.isErrorEnabled()) {
				m_logger.error("Command must be a Field of type String", e);
			}
		}
	}

	/**
	 * Send a status tuple to the appropriate port
	 */
	@Override
	public void sendStatusTuple(String serviceType, String tableName, String action, String message) {
		Tuple tuple = null;
		// The callback carries no service name, so trim status tuples use "*" in that field.
		String serviceName = "*";
		try {
			tuple = StatusSchemaHelper.createTuple(m_statusSchema, serviceName, serviceType, tableName, action, message);
			m_logger.debug(OPERATOR_NAME + ".sendStatusTuple: " + tuple.toString(true));
			sendOutput(STATUS_OUTPUT_PORT, tuple);
		} catch (final StreamBaseException e) {
			// The tuple in this message is null when createTuple itself threw.
			m_logger.warn(MessageFormat.format("{0} sending tuple {1} to port {2} failed {3}", OPERATOR_NAME, tuple,
				STATUS_OUTPUT_PORT, e.getMessage()));
		}
	}

	/**
	 * Send a trim tuple to the appropriate port based on the table's parameters
	 */
	@Override
	public void sendTrimTuple(String tableName, long ageLimitSeconds) {
		Tuple tuple = null;
		// For example, ageLimitSeconds 3600 gives "<TIME_FIELD> BETWEEN epoch() AND now() -
		// seconds(3600)", matching rows whose time field is more than one hour old.
		String predicate = String.format("%s BETWEEN epoch() AND now() - seconds(%d)",
			Common.TIME_FIELD, ageLimitSeconds);
		m_logger.trace(MessageFormat.format("{0}.sendTrimTuple, table {1}, predicate {2}", OPERATOR_NAME,
			tableName, predicate));
		try {
			tuple = TableTrimmerSchemaHelper.createTuple(m_tableTrimSchema, tableName, predicate);
			m_logger.trace(OPERATOR_NAME + ".sendTrimTuple: " + tuple.toString(true));
			sendOutput(TRIM_TABLE_OUTPUT_PORT, tuple);
		} catch (final StreamBaseException e) {
			m_logger.warn(MessageFormat.format("{0} sending tuple {1} to port {2} failed {3}", OPERATOR_NAME, tuple,
				TRIM_TABLE_OUTPUT_PORT, e.getMessage()));
		}
	}
}
