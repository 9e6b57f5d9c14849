package com.tibco.ep.sb.cluster.eventflow;

import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.streambase.sb.Schema;
import com.streambase.sb.StreamBaseException;
import com.streambase.sb.Tuple;
import com.streambase.sb.adapter.common.AdapterUtil;
import com.streambase.sb.operator.Operator;
import com.streambase.sb.operator.Parameterizable;
import com.streambase.sb.operator.TypecheckException;
import com.tibco.ep.sb.adapter.servicediscovery.ServicesSchemaHelper;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;

/**
 * This operator reacts to nodes, eventflow engines and LiveView servers appearing or disappearing.
 * It performs discovery to acquire schemas for added nodes, eventflows, and liveview servers.
 * For disappearing services, it informs any code listening to its output port to drop that service's data.
 * <p>
 * Schema tuples are sent on output port 0 to the next operator for further processing.
 * <p>
 * Errors and status messages are sent on output port 1.
 */
public class SchemaDiscovery extends Operator implements Parameterizable, SchemaDiscoveryTask.CallBackHandler
{
	private static final long serialVersionUID = 1L;

	private final Logger m_logger;

	private final String OPERATOR_NAME = SchemaDiscovery.class.getSimpleName();
	private static final String LONG_DISPLAY_NAME = "Cluster Monitor Schema Discovery Operator";
	private static final String SHORT_DISPLAY_NAME = "Schema Discovery";

	// Node admin commands from the cluster monitor configuration
	private final ArrayList<NodeCommand> m_nodeCommands = new ArrayList<>();  

	// EventFlow monitor command from the cluster monitor configuration
	private SBMonitorCommand m_sbMonitorCommand;

	//This is set to true by the init() and to false by shutdown()
	private final AtomicBoolean m_isRunning = new AtomicBoolean();

	// Runtime schemas of our output ports (initialized in init())
	private Schema m_statusSchema;
	private Schema m_schemaDiscoverySchema;

	// Operator input port index
	private static final int SERVICE_DISCOVERY_INPUT_PORT = 0;

	// Operator output port indexes
	private static final int SCHEMA_OUTPUT_PORT = 0;
	private static final int STATUS_OUTPUT_PORT = 1;

	// Action values for status tuple - see StatusSchemaHelper
	public static final String ACTION_NODE_DISCOVERY = "NODE_DISCOVERY";
	public static final String ACTION_EVENTFLOW_DISCOVERY = "EVENTFLOW_DISCOVERY";
	public static final String ACTION_LIVEVIEW_DISCOVERY = "LIVEVIEW_DISCOVERY";
	public static final String ACTION_SCHEMA_DISCOVERY = "SCHEMA_DISCOVERY";
	public static final String ACTION_DISCOVERED = "DISCOVERED";

	// Name of the StreamBase info table
	static final String STREAMBASE_INFO_TABLE = "StreamBaseInfo";

	/**
	 * Constructor for the schema discovery operator.
	 */
	public SchemaDiscovery()
	{
		// Get our logger instance
		m_logger = getLogger();

		// Set the port hints so the correct number and kinds of adapters are visible in the UI.
		setPortHints(
				1, // minNumArcsInput
				2 // minNumArcsOutput
				);

		setDisplayName( LONG_DISPLAY_NAME );
		setShortDisplayName( SHORT_DISPLAY_NAME );
	}

	/**
	 * Requires exactly one input port whose schema matches the Services schema exactly. Both
	 * output schemas are declared here so downstream operators can typecheck against them.
	 */
	@Override
	public void typecheck() throws TypecheckException
	{
		requireInputPortCount( 1 );

		// Get our only input schema
		final Schema a_inputSchema = getInputSchema( SERVICE_DISCOVERY_INPUT_PORT );

		// Make sure our incoming schema matches a Service Discovery schema
		AdapterUtil.validateSchema( this, ServicesSchemaHelper.SCHEMA, a_inputSchema, true, SERVICE_DISCOVERY_INPUT_PORT,
				"Services", null, true /* exact */, null );

		// Set the output schema
		setOutputSchema( SCHEMA_OUTPUT_PORT, SchemaDiscoverySchemaHelper.SCHEMA );
		setOutputSchema( STATUS_OUTPUT_PORT, StatusSchemaHelper.SCHEMA );

	}

	// ================================================================
	// Runtime Methods
	// ================================================================

	@Override
	public void init() throws StreamBaseException
	{
		super.init();

		m_logger.debug( "SchemaDiscovery operator initializing" );

		// Configuration is read before m_isRunning is set, so a task started from processTuple
		// always sees the node commands and the eventflow command already in place.
		getDtmConfigurationValues();
		getEventFlowConfigurationValues();

		// Pull out the output schemas for quick reference
		m_statusSchema = getOutputSchema(STATUS_OUTPUT_PORT);
		m_schemaDiscoverySchema = getOutputSchema(SCHEMA_OUTPUT_PORT);

		// Set last, after the output schemas are cached. Task threads use this flag to decide
		// whether to keep working.
		m_isRunning.set(true);

	}

	@Override
	public void shutdown()
	{
		// This only clears the flag. It does not join or interrupt task threads. They stop at
		// their next check, either between node commands or in the readiness loop, so a DTM
		// command already running finishes first.
		m_isRunning.set(false);
	}

	@Override
	public void processTuple(
			int a_inputPort, 
			Tuple a_tuple) throws StreamBaseException
	{
		m_logger.debug(MessageFormat.format("{0} processing tuple: {1}", OPERATOR_NAME, a_tuple.toString(true/*quoteStrings*/)));

		String serviceName = a_tuple.getString("serviceName");
		String serviceType = a_tuple.getString("serviceType");
		String serviceState = a_tuple.getString("serviceState");
		String serviceAddress = a_tuple.getString("serviceAddress");

		// Matching is case-sensitive. Any state other than ADDED or REMOVED is ignored.
		if (serviceState.equals("ADDED"))
		{
			addService(serviceName, serviceType, serviceAddress);
		}
		else if (serviceState.equals("REMOVED"))
		{
			removeService(serviceName, serviceType);
		}
	}

	// ----------------------------------------------------------------
	// Services
	// ----------------------------------------------------------------

	private void addService(
			String a_serviceName,
			String a_serviceType,
			String a_serviceAddress)
	{
		// Unknown service types are ignored.
		switch (a_serviceType)
		{
		case "node":
			addNodeService(a_serviceName, a_serviceAddress);
			break;
		case "eventflow":
			addEventFlowService(a_serviceName, a_serviceAddress);
			break;
		case "liveview":
			addLiveViewService(a_serviceName, a_serviceAddress);
			break;
		default:
			break;
		}
	}

	private void removeService(
			String a_serviceName,
			String a_serviceType)
	{
		// Removal is not gated on m_sbMonitorCommand. Every known type gets a REMOVE_SERVICE tuple
		// even if its add was skipped for lack of configuration.
		switch (a_serviceType)
		{
		case "node":
		case "eventflow":
		case "liveview":
			m_logger.debug(MessageFormat.format("Removing {0} service {1}", a_serviceType, a_serviceName));
			try
			{
				sendRemoveServiceSchemaTuple(a_serviceName, a_serviceType);
			}
			catch (IOException e)
			{
				// This should never happen
				m_logger.warn(OPERATOR_NAME + ": unexpected exception from sendSchemaTuple: " + e);
			}
			break;
		default:
			break;
		}
	}

	// ----------------------------------------------------------------
	// Add individual types of services
	// ----------------------------------------------------------------

	private void addNodeService(
			String a_serviceName,
			String a_serviceAddress)
	{
		m_logger.debug("Adding node service " + a_serviceName);
		// DISCOVERED is sent before the task thread starts, so it always precedes the task's
		// per-table STARTED tuples.
		sendStatusTuple(a_serviceName, "node", "", ACTION_NODE_DISCOVERY, ACTION_DISCOVERED);

		// Start task thread to perform discovery on the node
		new SchemaDiscoveryTask(this, a_serviceName, "node", a_serviceAddress, m_nodeCommands).startTask();
	}

	private void addEventFlowService(
			String a_serviceName,
			String a_serviceAddress)
	{
		// Without eventflow configuration nothing is emitted, not even a status tuple.
		if (m_sbMonitorCommand == null)
		{
			m_logger.debug("No active cluster monitor eventflow configuration");
			return;
		}
		m_logger.debug("Adding eventflow service " + a_serviceName);

		// Send status tuple for the discovered "table"
		sendStatusTuple(a_serviceName, "eventflow", "", ACTION_EVENTFLOW_DISCOVERY, ACTION_DISCOVERED);

		// Send schema tuple for add statistic
		try
		{
			sendSchemaTuple(a_serviceName, "eventflow", a_serviceAddress, m_sbMonitorCommand);

		}
		catch (IOException e)
		{
			// This should never happen
			m_logger.warn(OPERATOR_NAME + ": unexpected exception from sendSchemaTuple: " + e);
		}
	}

	private void addLiveViewService(
			String a_serviceName,
			String a_serviceAddress)
	{
		m_logger.debug("Adding liveview service " + a_serviceName);

		// Send status tuple for the discovered "table"
		sendStatusTuple(a_serviceName, "liveview", "", ACTION_LIVEVIEW_DISCOVERY, ACTION_DISCOVERED);

		// Get StreamBase server address from liveview address
		String sbAddress = getSbAddressFromLiveViewAddress(a_serviceAddress);
		if (sbAddress == null)
		{
			m_logger.warn(MessageFormat.format("{0} cannot find StreamBase server address for {1} in {2}",
					OPERATOR_NAME, a_serviceName, a_serviceAddress));
			return;
		}

		if (m_sbMonitorCommand == null)
		{
			m_logger.debug("No active cluster monitor eventflow configuration");
			return;
		}

		// Send schema tuple for liveview info
		try
		{
			sendSchemaTuple(a_serviceName, "liveview", sbAddress, m_sbMonitorCommand);
		}
		catch (IOException e)
		{
			// This should never happen
			m_logger.warn(OPERATOR_NAME + ": unexpected exception from sendSchemaTuple: " + e);
		}
	}

	// Returns the first space-separated element of the LiveView address that is an sb:// URL,
	// or null if there is none.
	private String getSbAddressFromLiveViewAddress(String a_lvAddress)
	{
		String[] addr = a_lvAddress.split(" ");
		for (String elem: addr)
		{
			if (elem.startsWith("sb://"))
			{
				return elem;
			}
		}

		return null; // not found
	}

	// ----------------------------------------------------------------
	// Transmit schema info
	// ----------------------------------------------------------------

	/**
	 * Send remove service schema (output port 0)
	 */
	private void sendRemoveServiceSchemaTuple(
			String a_serviceName,
			String a_serviceType) throws IOException
	{
		try
		{
			// Create output schema tuple.
			Tuple t = SchemaDiscoverySchemaHelper.createTuple(m_schemaDiscoverySchema,
					a_serviceName, a_serviceType, "", "", "REMOVE_SERVICE", new StatCommand("", "", 0L, 0L));

			// Send the tuple.
			sendOutput(SCHEMA_OUTPUT_PORT, t);
		}
		catch (StreamBaseException e)
		{
			// A failure is reported on the status port under action REMOVE_SERVICE, not thrown to
			// the caller.
			m_logger.warn("Failed to create/send schema tuple: {} ", e.getMessage());
			sendStatusTuple(a_serviceName, a_serviceType, "", "REMOVE_SERVICE", "ERROR: " + e.getMessage());
		}
	}

	/**
	 * Send add statistic schema (output port 0)
	 */
	private void sendSchemaTuple(
			String a_serviceName,
			String a_serviceType,
			String a_serviceAddress,
			StatCommand a_statCommand) throws IOException
	{
		try
		{
			// The table name comes from the StatCommand. The whole command is also serialized into
			// the blob field.
			Tuple t = SchemaDiscoverySchemaHelper.createTuple(m_schemaDiscoverySchema,
					a_serviceName, a_serviceType, a_serviceAddress, a_statCommand.tableName, "ADD_STATISTIC", a_statCommand);
			sendOutput(SCHEMA_OUTPUT_PORT, t);
		}
		catch (StreamBaseException e)
		{
			m_logger.warn("Failed to create/send schema tuple: {} ", e.getMessage());
			sendStatusTuple(a_serviceName, a_serviceType, a_statCommand.tableName, ACTION_SCHEMA_DISCOVERY, "ERROR: " + e.getMessage());
		}
	}

	// ----------------------------------------------------------------
	// Callback requests from CallBackHandler (see SchemaDiscoveryTask)
	// ----------------------------------------------------------------

	@Override
	public void schemaDiscovered(String a_serviceName, String a_serviceType, String a_serviceAddress, StatCommand a_statCommand) throws IOException
	{
		// Called from a task thread, not the operator's tuple-processing thread.
		sendSchemaTuple(a_serviceName, a_serviceType, a_serviceAddress, a_statCommand);
	}

	@Override
	public void error(String a_serviceName, String a_serviceType, StatCommand a_statCommand, String a_action, String a_message)
	{
		m_logger.warn(MessageFormat.format("{0}: schema discovery error on service {1}, command {2}: {3}", OPERATOR_NAME,
				a_serviceName, a_statCommand, a_message));

		// The table name field receives the command's toString() here, not its table name. The
		// error also goes to the error output port.
		sendStatusTuple(a_serviceName, a_serviceType, a_statCommand.toString(), a_action, a_message);

		sendErrorOutput( MessageFormat.format( "Schema discovery error for {0} service {1}: {2}",
				a_serviceType, a_serviceName, a_message ) );
	}

	@Override
	public void sendStatusTuple(
			String a_serviceName,
			String a_serviceType,
			String a_tableName,
			String a_action,
			String a_message)
	{
		// Declared outside the try so it can be logged on failure.
		Tuple t = null;

		try
		{
			// Create an output tuple to indicate the discovered "table" and send it downstream.
			t = StatusSchemaHelper.createTuple(m_statusSchema, a_serviceName, a_serviceType, a_tableName, a_action, a_message);

			m_logger.debug(OPERATOR_NAME + ".sendStatusTuple: " + t.toString(true));

			sendOutput(STATUS_OUTPUT_PORT, t);
		}
		catch (StreamBaseException e)
		{
			// t is still null if createTuple threw, so the log shows null for the tuple.
			m_logger.warn(MessageFormat.format(
					"{0} sending tuple {1} to port {2} failed {3}",
					OPERATOR_NAME, t, STATUS_OUTPUT_PORT, e.getMessage()));
		}
	}

	@Override
	public boolean operatorRunning()
	{
		// Read from task threads. The AtomicBoolean makes shutdown's write visible to them.
		return m_isRunning.get();
	}

	/**
	 * Read under a read lock. With no configuration m_nodeCommands stays empty, and node tasks
	 * then run no discovery commands.
	 */
	private void getDtmConfigurationValues()
	{
		ClusterMonitorRuntime clusterMonitorRuntime =
				ClusterMonitorRuntime.getConfiguration(Common.ENGINE_NAME, LockMode.READLOCK);
		if (ManagedObject.isEmpty(clusterMonitorRuntime))
		{
			m_logger.debug("No active cluster monitor admin command configuration.");
			return;
		}

		for (ClusterMonitorRuntime.CommandRuntime command : clusterMonitorRuntime.commands)
		{
			NodeCommand nodeCommand = NodeCommandFactory.createNodeCommand(
					command.commandName,
					command.targetName,
					clusterMonitorRuntime.dtmUserName,
					clusterMonitorRuntime.dtmPassword,
					command.tableName,
					TimeUnit.SECONDS.toMillis(command.collectionIntervalSeconds),
					clusterMonitorRuntime.rowAgeLimitSeconds,
					clusterMonitorRuntime.rowCheckIntervalSeconds);

			// Parameters may be null. The command then has none.
			if (command.parameters != null)
			{
				for (ClusterMonitorRuntime.Parameter parameter : command.parameters)
				{
					nodeCommand.addParameter(parameter.name, parameter.value);
				}
			}

			m_nodeCommands.add(nodeCommand);
		}
	}

	/**
	 * Without configuration m_sbMonitorCommand stays null, which disables eventflow and LiveView
	 * schema tuples.
	 */
	private void getEventFlowConfigurationValues()
	{
		ClusterMonitorRuntime clusterMonitorRuntime =
				ClusterMonitorRuntime.getConfiguration(Common.ENGINE_NAME, LockMode.READLOCK);
		if (ManagedObject.isEmpty(clusterMonitorRuntime))
		{
			m_logger.debug("No active cluster monitor eventflow configuration");
			return;
		}

		m_sbMonitorCommand = SBMonitorCommandFactory.createSBMonitorCommand(
				clusterMonitorRuntime.eventFlowUserName,
				clusterMonitorRuntime.eventFlowPassword,
				clusterMonitorRuntime.rowAgeLimitSeconds,
				clusterMonitorRuntime.rowCheckIntervalSeconds);

	}
}
