package com.tibco.ep.sb.cluster.eventflow;

import com.streambase.sb.DataType;
import com.streambase.sb.Schema;
import com.tibco.ep.dtm.management.ColumnType;
import com.tibco.ep.dtm.management.DtmCommand;
import com.tibco.ep.dtm.management.DtmContext;
import com.tibco.ep.dtm.management.DtmDestination;
import com.tibco.ep.dtm.management.DtmResults;
import com.tibco.ep.dtm.management.DtmRow;

import java.io.IOException;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class that runs in a thread to perform schema discovery on behalf of SchemaDiscovery operator.
 */
class SchemaDiscoveryTask implements Runnable
{

	/**
	 * Callback handler interface used by this class to communicate with the SchemaDiscovery operator.
	 */
	interface CallBackHandler
	{
		/**
		 * Send a status tuple.
		 */
		void sendStatusTuple(String a_serviceName, String a_serviceType, String a_tableName, String a_action, String a_message);

		/**
		 * Schema has been discovered.
		 */
		void schemaDiscovered(String a_serviceName, String a_serviceType, String a_serviceAddress, StatCommand a_statCommand) throws IOException;

		/**
		 * An error occurred.
		 */
		void error(String a_serviceName, String a_serviceType, StatCommand a_statCommand, String a_action, String a_message);
		
		/**
		 * Returns {@code true} if the operator is still running.
		 */
		boolean operatorRunning();
	}

	private final Logger m_logger = LoggerFactory.getLogger(SchemaDiscoveryTask.class);

	/**
	 * The class implementing {@link CallBackHandler}, the SchemaDiscovery operator.
	 */
	private final CallBackHandler m_callBackHandler;

	/**
	 * The name of the service being discovered.
	 */
	private final String m_serviceName;

	/**
	 * The type of the service being discovered.
	 */
	private final String m_serviceType;

	/**
	 * The address of the service being discovered.
	 */
	private final String m_serviceAddress;

	/**
	 * Node admin commands being run.
	 */
	private final ArrayList<NodeCommand> m_nodeCommands;

	/**
	 * The destination for running DTM commands on the given service.
	 */
	private final DtmDestination m_destination;

	/**
	 * The discovery thread.
	 */
	private final Thread m_thread;

	/**
	 * Prefix for column name
	 */
	private static final String COLUMN_NAME_PREFIX = "c_";

	/**
	 * DTM statistics status command (node-specific).
	 */
	private static final String STATISTICS_STATUS_COMMAND = "status";

	SchemaDiscoveryTask(
			CallBackHandler a_callBackHandler,
			String a_serviceName,
			String a_serviceType,
			String a_serviceAddress,
			ArrayList<NodeCommand> a_nodeCommands)
	{
		m_callBackHandler = a_callBackHandler;

		m_serviceName = a_serviceName;
		m_serviceType = a_serviceType;
		m_serviceAddress = a_serviceAddress;
		m_nodeCommands = a_nodeCommands;
		// Must follow the assignments of m_serviceName and m_nodeCommands, which createDestination
		// reads.
		m_destination = createDestination();

		// The thread is created here but only started by startTask().
		m_thread = new Thread(this, "schema discovery for " + m_serviceName);
	}

	/**
	 * Start the thread.
	 */
	void startTask()
	{
		m_thread.start();
	}

	/**
	 * Wait up to {@code a_milliseconds} milliseconds for the thread to complete.
	 */
	void waitForTask(long a_milliseconds)
	{
		// An interrupt ends the wait early and is swallowed, so the caller cannot tell whether the
		// thread finished.
		try
		{
			m_thread.join(a_milliseconds);
		}
		catch (InterruptedException e)
		{
			// Ignore
		}
	}

	// ================================================================
	// Thread Methods
	// ================================================================

	@Override
	public void run()
	{
		// If the node never becomes ready, no discovery command runs.
		if (!waitForNodeReady())
		{
			return;
		}

		for (NodeCommand nodeCommand : m_nodeCommands)
		{
			// Shutdown is checked only between commands.
			if (!m_callBackHandler.operatorRunning())
			{
				break;
			}

			discover(nodeCommand);
		}
	}

	/**
	 * Creates the destination object representing the given service.  If the node commands have been configured
	 * with a user name, that user and password will be used for the DTM destination.
	 */
	private DtmDestination createDestination()
	{
		// Credentials come from the first command only. An empty user name gives a destination
		// without credentials. TIBCO_EP_HOME must be set for the DTM context.
		if (!m_nodeCommands.isEmpty())
		{
			NodeCommand nodeCommand = m_nodeCommands.get(0);
			if (!nodeCommand.userName.isEmpty())
			{
				m_logger.debug(MessageFormat.format("SchemaDiscoveryTask creating destination with credentials for user {0}",
						nodeCommand.userName));
				return new DtmDestination(
						m_serviceName,
						new DtmContext(Paths.get(System.getenv( "TIBCO_EP_HOME" ))),
						nodeCommand.userName,
						nodeCommand.password);
			}
		}

		return new DtmDestination(m_serviceName, new DtmContext(Paths.get(System.getenv( "TIBCO_EP_HOME" ))));
	}

	/**
	 * Retries a statistics status command on the node until success, timeout, or operator shutdown.
	 */
	private boolean waitForNodeReady()
	{
		DtmProgressMonitor monitor = new DtmProgressMonitor(m_logger, "Wait for " + m_serviceName + " ready");
		// The deadline is 5 s from the first attempt, and attempts are 250 ms apart. The deadline
		// is checked only after a failed attempt, so at least one attempt always runs.
		long timedOutTime = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(5);
		while (m_callBackHandler.operatorRunning())
		{
			DtmCommand command = new DtmCommand(STATISTICS_STATUS_COMMAND, "statistics", m_destination);

			monitor.reset();
			command.execute(null, monitor);
			if (command.waitForCompletion() == 0)
			{
				return true;
			}

			if (System.currentTimeMillis() > timedOutTime)
			{
				// Report error and return to nullify the task
				m_callBackHandler.error(m_serviceName, m_serviceType, m_nodeCommands.get(0), "WAIT_FOR_NODE", monitor.getError());
				return false;
			}

			m_logger.debug("Waiting for node " + m_destination.getName() + " to become ready.");
			nap(250);
		}

		// Reached only when the operator stops. No error is reported in that case.
		return false;
	}

	/**
	 * Sleep for the given number of milliseconds.
	 */
	private void nap(long a_milliseconds)
	{
		try
		{
			// An interrupt is swallowed. The loop then simply retries sooner.
			Thread.sleep(a_milliseconds);
		}
		catch (InterruptedException e)
		{
			// Ignore
		}
	}

	/**
	 * Discover the schema of a table. When complete the call back handler is used to report the discovered schema.
	 */
	private void discover(NodeCommand a_nodeCommand)
	{
		m_logger.debug("Discovering schema for table " + a_nodeCommand.tableName);

		m_callBackHandler.sendStatusTuple(m_serviceName, m_serviceType, a_nodeCommand.tableName, SchemaDiscovery.ACTION_SCHEMA_DISCOVERY,
				"STARTED");

		DtmProgressMonitor monitor = new DtmProgressMonitor(m_logger, a_nodeCommand.tableName);
		DtmCommand command = new DtmCommand(a_nodeCommand.adminCommand, a_nodeCommand.adminTarget, m_destination);

		command.execute(a_nodeCommand.parameters, monitor);
		int rc = command.waitForCompletion();
		if (rc != 0)
		{
			m_callBackHandler.error(m_serviceName, m_serviceType, a_nodeCommand, SchemaDiscovery.ACTION_SCHEMA_DISCOVERY,
					"ERROR: " + monitor.getError());
			return;
		}

		DtmResults results = monitor.getResult().results;
		assert (results != null) : "Unexpected null result from DTM administration command \"" + a_nodeCommand + "\"";

		List<ColumnType> columnTypes = results.getColumnTypes();

		DtmRow headers = results.getHeaders();

		//
		// Build the result set schema
		//

		ArrayList<Schema.Field> fields = new ArrayList<>();
		// The first three fields are fixed. Result column 0 is skipped, so a 4-column result
		// yields 3 + 3 = 6 fields.
		fields.add(Schema.createField(DataType.STRING, "service"));
		fields.add(Schema.createField(DataType.LONG, "id"));
		fields.add(Schema.createField(DataType.TIMESTAMP, "time"));

		assert (columnTypes.size() >= 1) : "Discovered schema for table " + a_nodeCommand.tableName + " has no columns";
		for (int index = 1; index < columnTypes.size(); index++)
		{
			String columnName = convertToColumnName(headers.getColumn(index));
			fields.add(Schema.createField(NodeCommand.columnTypeToDataType(columnTypes.get(index)), columnName));
		}

		m_logger.debug("Discovered schema for table " + a_nodeCommand.tableName);

		// The destination name is m_serviceName.
		m_callBackHandler.sendStatusTuple(m_destination.getName(), m_serviceType, a_nodeCommand.tableName, SchemaDiscovery.ACTION_SCHEMA_DISCOVERY, "COMPLETE");
		// The schema must be stored before the callback, because the callback serializes this
		// command.
		a_nodeCommand.schema = new Schema("", fields);
		try
		{
			m_callBackHandler.schemaDiscovered(m_serviceName, m_serviceType, m_serviceAddress, a_nodeCommand);
		}
		catch (IOException e)
		{
			m_logger.warn("Unexpected exception from sendSchemaTuple(): " + e);
		}
	}

	/**
	 * Converts the given column name to one that can be a field name in an EventFlow schema.
	 */
	String convertToColumnName(String a_columnName)
	{
		String columnName = a_columnName;

		// Replace % with Percent
		columnName = columnName.replaceAll("%", "Percent");

		// Replace disallowed characters with _
		columnName = columnName.replaceAll("[^a-zA-Z0-9_:]", "_");

		// Prepend prefix
		columnName = COLUMN_NAME_PREFIX + columnName;

		// Replace underscore sequences with a single underscore
		columnName = columnName.replaceAll("[_]+", "_");

		return columnName;
	}
}
