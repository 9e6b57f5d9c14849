package com.tibco.ep.sb.cluster.eventflow;

import com.streambase.sb.Schema;
import com.streambase.sb.StreamBaseException;
import com.streambase.sb.Tuple;
import com.streambase.sb.TupleException;
import com.streambase.sb.adapter.common.AdapterUtil;
import com.streambase.sb.operator.Operator;
import com.streambase.sb.operator.Parameterizable;
import com.streambase.sb.operator.TypecheckException;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;

/**
 * Operator that starts a table create task for each statistic added to a service,
 * and forwards service removals downstream.
 * <p>
 * Operator Ports
 * <ul>
 * <li>Input port 0 is named "CreateTableInput" - starts table create process</li>
 * <li>Output port 0 carries table create output</li>
 * <li>Output port 1 carries status</li>
 * </ul>
 * <p>
 * See Streambase reference documentation for details on the
 * following functions.
 * <ul>
 * <li>typecheck</li>
 * <li>init</li>
 * <li>shutdown</li>
 * <li>processTuple</li>
 * <li>getLvPort</li>
 * <li>shouldEnableLvPort</li>
 * </ul>
 *
 */
public class TableCreate extends Operator implements Parameterizable, TableCreateTask.CallBackHandler {

	private static final long serialVersionUID = 1L;

	private final Logger m_logger;

	/**
	 * See {@link #typecheck()}
	 */
	private final String OPERATOR_NAME = TableCreate.class.getSimpleName();

    private static final String LONG_DISPLAY_NAME = "Cluster Monitor Table Create Operator";

    private static final String SHORT_DISPLAY_NAME = "Table Create";

    /**
     * Schema for Status port 1 containing the following fields ...
     * <pre>
     * Field Name, Field Type
     *  serviceName             (string)
     *  serviceType             (string)
     *  tableName               (string)
     *  action                  (string)
     *  message                 (string)
     * </pre>
     * See {@link #typecheck()}
     */
	private Schema m_statusSchema;

    /**
     * Schema for the table create output containing the following fields...
     * <pre>
     *  Field Name, Field Type, Description Annotation
     *  serviceName             (string)             The service name
     *  serviceType             (string)             The service type (node, eventflow or liveview)
     *  serviceAddress          (string)             The service address
     *  tableName               (string)             The name of the table
     *  tableCommand            (string)             The table command
     *  statCommand             (blob)               A serialized {@link StatCommand}
     * </pre>
     */
	private Schema m_tableCreateOutputSchema;

	/**
	 * See {@link #init()}
	 */
	private final AtomicBoolean m_isRunning = new AtomicBoolean();

	/**
	 * This field is parameterized. It sets the initial LiveView port. See {@link #getLvPort()}
	 */
    private int m_lvPort;

    /**
     * The input port for table create requests.
     */
    private static final int CREATE_TABLE_INPUT_PORT = 0;

    /**
     * See {@link #typecheck()}
     */
    private static final int TABLE_CREATE_OUTPUT_PORT = 0;

    /**
     * See {@link #typecheck()}
     */
    private static final int STATUS_OUTPUT_PORT = 1;

    static final String ACTION_TABLE_CREATE = "TABLE_CREATE";

    static final String ACTION_TABLE_START = "TABLE_START";

    static final String ACTION_WAIT_FOR_TABLE_CREATE = "WAIT_FOR_TABLE_CREATE";

    public TableCreate() {
        m_logger = this.getLogger();
        setPortHints(1, 2); // see {@link #typecheck()} for details
        setDisplayName(LONG_DISPLAY_NAME);
        setShortDisplayName(SHORT_DISPLAY_NAME);
        setLvPort(0);
    }

    /**
     * <pre>
     * Constraints checked:
     *  - Input port count
     *  - Input port schema
     * </pre>
     */
    @Override
    public void typecheck() throws TypecheckException {

    	requireInputPortCount(1);
        final Schema inputSchema = getInputSchema(CREATE_TABLE_INPUT_PORT);

        AdapterUtil.validateSchema(
                this,
                SchemaDiscoverySchemaHelper.SCHEMA,
                inputSchema,
                true,
                CREATE_TABLE_INPUT_PORT,
                "CreateTableInput",
                null,
                true,
                null);

        setOutputSchema(TABLE_CREATE_OUTPUT_PORT, SchemaDiscoverySchemaHelper.SCHEMA);
        setOutputSchema(STATUS_OUTPUT_PORT, StatusSchemaHelper.SCHEMA);

        m_tableCreateOutputSchema = getOutputSchema(TABLE_CREATE_OUTPUT_PORT);
        m_statusSchema = getOutputSchema(STATUS_OUTPUT_PORT);

    	if (m_logger.isTraceEnabled()) {

    		m_logger.trace(OPERATOR_NAME + " operator typecheck");
	        m_logger.trace(OPERATOR_NAME + ".m_tableCreateOutputSchema: name: " + m_tableCreateOutputSchema.getName() +
	        			       ", schema: " + m_tableCreateOutputSchema.toHumanString());

	        m_logger.trace(OPERATOR_NAME + ".m_statusSchema: name: " + m_statusSchema.getName() +
	        		           ", schema: " + m_statusSchema.toHumanString());
    	}
    }

    @Override
    public void init() throws StreamBaseException {
        super.init();
    	m_tableCreateOutputSchema = getOutputSchema(TABLE_CREATE_OUTPUT_PORT);
    	m_statusSchema = getOutputSchema(STATUS_OUTPUT_PORT);
    	m_isRunning.set(true);

        if (m_logger.isDebugEnabled()) {
        	m_logger.debug(OPERATOR_NAME + " operator initializing");
        }
    }

    /**
     * Sets local 'this' member variable(s) to false.
     */
    @Override
    public void shutdown() {
    	m_isRunning.set(false);
    }

    /**
     * Processes input tuples. Called by SB runtime when a tuple is received
     * on an operator port.
     * <pre>
     * Port 0 
     * Field Name, Field Type, Description Annotation
     *  serviceName             (string)             The service name
     *  serviceType             (string)             The service type (node, eventflow or liveview)
     *  serviceAddress          (string)             The service address
     *  tableName               (string)             The name of the table
     *  tableCommand            (string)             REMOVE_SERVICE or ADD_STATISTIC
     *  statCommand             (blob)               A serialized {@link StatCommand}
     * </pre>
     *
     */
    @Override
    public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {

    	if (m_logger.isDebugEnabled()) {
    		m_logger.debug(MessageFormat.format("{0} processing tuple: {1}", OPERATOR_NAME, tuple.toString(true)));
    	}

    	try {

    		final String serviceName = tuple.getString("serviceName");
    		final String serviceType = tuple.getString("serviceType");
    		final String serviceAddress = tuple.getString("serviceAddress");
    		final String tableName = tuple.getString("tableName");
    		final String tableCommand = tuple.getString("tableCommand");

    		if (tableCommand.equals("REMOVE_SERVICE")) {

    			sendTableCreateOutputTuple(
        				serviceName,
        				serviceType,
        				serviceAddress,
        				tableName,
        				tableCommand,
        				new StatCommand("", "", 0, 0));

    		} else {

    			assert(tableCommand.equals("ADD_STATISTIC")) : "Unexpected tableCommand: " + tableCommand;

	    		StatCommand statCommand;

	    		if (serviceType.equals("node")) {
	    			statCommand = NodeCommand.deserialize(tuple.getBlobBuffer(SchemaDiscoverySchemaHelper.IDX_FIELD_STAT_COMMAND));
	    		} else {
	    			assert(serviceType.equals("eventflow") ||
	    				   serviceType.equals("liveview"))  : "Unexpected service type: " + serviceType;
	    			statCommand = SBMonitorCommand.deserialize(tuple.getBlobBuffer(SchemaDiscoverySchemaHelper.IDX_FIELD_STAT_COMMAND));
	    		}

	    		final Thread task = new Thread(new TableCreateTask(
        				this,
        				serviceName,
        				serviceType,
        				serviceAddress,
        				tableName,
        				statCommand));

	    		task.start();
    		}

    	} catch (TupleException e) {
            if (m_logger.isErrorEnabled()) {
            	m_logger.error("Command must be a Field of type String", e);
            }
    	}
    }

    /**
     * Send output on the status port.
     */
	@Override
    public void sendStatusTuple(
    		String serviceName,
    		String serviceType,
    		String tableName,
    		String action,
    		String message) {

		Tuple tuple = null;

		try {
			tuple = StatusSchemaHelper.createTuple(
					m_statusSchema,
					serviceName,
					serviceType,
					tableName,
					action,
					message);

			if (m_logger != null && m_logger.isDebugEnabled()) {
				m_logger.debug(MessageFormat.format("{0}.sendStatusTuple: {1}", OPERATOR_NAME, tuple.toString(true)));
			}

			sendOutput(STATUS_OUTPUT_PORT, tuple);
		} catch (StreamBaseException e) {
			m_logger.warn("{} sending tuple {} to port {} failed {}", OPERATOR_NAME, tuple, STATUS_OUTPUT_PORT,
			        e.getMessage());
		}
    }

    @Override
    public void sendTableCreateOutputTuple(
    		final String serviceName,
    		final String serviceType,
    		final String serviceAddress,
    		final String tableName,
    		final String tableCommand,
    		final StatCommand statCommand) {

    	Tuple tuple = null;

		try {
			tuple = SchemaDiscoverySchemaHelper.createTuple(
					m_tableCreateOutputSchema,
					serviceName,
					serviceType,
					serviceAddress,
					tableName,
					tableCommand,
					statCommand);

			if (m_logger != null && m_logger.isDebugEnabled()) {
				m_logger.debug(MessageFormat.format("{0} sending table create output tuple: {1}", OPERATOR_NAME, tuple.toString(true)));
			}

			sendOutput(TABLE_CREATE_OUTPUT_PORT, tuple);
		} catch (IOException | StreamBaseException e) {
			m_logger.warn(MessageFormat.format("{0} sending tuple {1} to port {2} failed {3}",
					OPERATOR_NAME, tuple, TABLE_CREATE_OUTPUT_PORT, e.getMessage()));
		}
    }

	@Override
	public boolean stillRunning() {
		return m_isRunning.get();
	}

	/**
	 * @param lvPort The LiveView port
	 */
    public void setLvPort(int lvPort) {
        m_lvPort = lvPort;
    }

    @Override
    public int getLvPort() {
        return m_lvPort;
    }

    public boolean shouldEnableLvPort() {
        return true;
    }
}
