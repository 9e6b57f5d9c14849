package com.tibco.ep.sb.cluster.eventflow;

import com.streambase.liveview.client.AbstractQueryListener;
import com.streambase.liveview.client.BeginSnapshotEvent;
import com.streambase.liveview.client.ConnectionConfig;
import com.streambase.liveview.client.EndSnapshotEvent;
import com.streambase.liveview.client.LiveViewConnection;
import com.streambase.liveview.client.LiveViewConnectionFactory;
import com.streambase.liveview.client.LiveViewException;
import com.streambase.liveview.client.LiveViewExceptionType;
import com.streambase.liveview.client.LiveViewQueryType;
import com.streambase.liveview.client.Query;
import com.streambase.liveview.client.QueryClosedEvent;
import com.streambase.liveview.client.QueryConfig;
import com.streambase.liveview.client.QueryExceptionEvent;
import com.streambase.liveview.client.Table;
import com.streambase.liveview.client.TableAdminManager;
import com.streambase.liveview.client.TupleAddedEvent;
import com.streambase.liveview.client.TupleRemovedEvent;
import com.streambase.liveview.client.TupleUpdatedEvent;
import com.streambase.sb.Tuple;
import com.streambase.sb.util.Util;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An agent for each looping thread
 * (1) (Conditionally) create the table in LiveView
 * (2) Generate a Statistic Command tuple
 *
 */
class TableCreateTask implements Runnable {

	/**
	 * LiveView system table that lists every table with its Name, StatusENUM and StatusMessage; it
	 * is queried to follow a table's state changes.
	 */
	private static final String LVTABLES_NAME = "LVTables";
	private static final String m_displayName = TableCreateTask.class.getSimpleName();
	/**
	 * How long one state transition may take before it is reported as failed: 3 minutes is 180000
	 * ms.
	 */
	private static final long DEFAULT_WAIT_MILLISECONDS  = TimeUnit.MINUTES.toMillis(3);
	/**
	 * Read once per class load; when true, StreamBaseInfo is created like any other table.
	 */
	private static final boolean m_eventFlowUnitTest = Boolean.getBoolean("com.tibco.ep.sb.cluster.eventflowUnitTest");
	private final Logger m_logger = LoggerFactory.getLogger(TableCreateTask.class.getName());

	// Unique table names, value is the count down latch released once the table is ready
	private static final ConcurrentHashMap<String, CountDownLatch> m_tables =
		new ConcurrentHashMap<String, CountDownLatch>();

	private final CallBackHandler m_callBackHandler;
	private final String m_serviceName;
	private final String m_serviceType;
	private final String m_serviceAddress;
	private final String m_tableName;
	private CountDownLatch m_tableLatch;
	private final StatCommand m_statCommand;
	private LiveViewConnection m_liveViewConnection;

	TableCreateTask(final CallBackHandler callBackHandler, final String serviceName, String serviceType,
		final String serviceAddress, final String tableName, final StatCommand statCommand) {
		m_callBackHandler = callBackHandler;
		m_serviceName = serviceName;
		m_serviceType = serviceType;
		m_serviceAddress = serviceAddress;
		m_tableName = tableName;
		m_statCommand = statCommand;
	}

	@Override
	public void run() {
		// Every path either emits ADD_STATISTIC or, on CreateTableFailure, only a status tuple
		// with the failing action.
		try {
			// StreamBaseInfo is a static statistics table, no need to manage
			if (!m_tableName.equals("StreamBaseInfo") || m_eventFlowUnitTest) {
				// Are we the master, responsible for creating and loading the table?
				if (createTableLatch()) {
					// Only the creating task opens a connection; waiting tasks leave
					// m_liveViewConnection null.
					try {
						connectToLiveView();
						// Create table and wait for completion
						doTableCreate();
					} catch (final CreateTableFailure ex) {
						// Release the waiting tasks, and let a later task create the table again
						m_tables.remove(m_tableName, m_tableLatch);
						m_tableLatch.countDown();
						throw ex;
					}
				}
				else { //Wait for other thread to complete table creation
					waitForTableCreate();
				}
			}
			// Create the statistic table
			m_callBackHandler.sendTableCreateOutputTuple(m_serviceName, m_serviceType, m_serviceAddress, m_tableName,
				"ADD_STATISTIC", m_statCommand);

		} catch (final CreateTableFailure ex) {
			m_logger.warn(ex.getMessage());
			m_callBackHandler.sendStatusTuple(m_serviceName, m_serviceType, m_tableName, ex.action,
					"ERROR: " + ex.getMessage());
		} finally {
			// Runs on success and on failure, so the creator's connection is always released.
			if (m_liveViewConnection != null) {
				m_liveViewConnection.close();
			}
		}
	}

	/**
	 * Create an entry in the tables Map and return true if we were first
	 *
	 * @return
	 */
	private boolean createTableLatch() {
		// putIfAbsent returns the latch already stored, or null when ours was stored. The identity
		// test below is true only for the task whose latch went into the map.
		CountDownLatch tableLatch = new CountDownLatch(1);
		m_tableLatch = m_tables.putIfAbsent(m_tableName, tableLatch);
		if (m_tableLatch == null) {
			m_tableLatch = tableLatch;
		}
		return tableLatch == m_tableLatch;
	}

	/**
	 * (1) create table (2) start the table
	 *
	 * @throws CreateTableFailure
	 */
	private void doTableCreate() throws CreateTableFailure {
		String action = "TABLE_CREATE";
		// Create the table in LiveView
		createTable();

		// Wait for table definition to complete
		waitForTableTransition(action, Table.TableStatus.DEFINED);
		// Now that the table was created, make mark it successful
		m_callBackHandler
			.sendStatusTuple(m_serviceName, m_serviceType, m_tableName, action, "COMPLETE");

		// Start the table creation and wait for completion
		startTable();
		action = "TABLE_START";
		waitForTableTransition(action, Table.TableStatus.ENABLED);

		// Now that the table was initialized, make mark it successful
		m_callBackHandler
			.sendStatusTuple(m_serviceName, m_serviceType, m_tableName, action, "COMPLETE");

		// Only the task that created the latch counts it down, exactly once.
		assert m_tableLatch.getCount() == 1 : "TableCreateTask: "
			+ "unexpected count on table latch for " + m_tableName + ": " + m_tableLatch.getCount();
		// Counted down here once ENABLED is reached, or by run() when creation fails.
		m_tableLatch.countDown(); // Inform others that table is loaded
	}

	/**
	 * Wait for another thread to count down the latch, which includes
	 * NOT breaking if we get interrupted
	 *
	 * @throws CreateTableFailure
	 */
	private void waitForTableCreate() throws CreateTableFailure {
		String action = "WAIT_FOR_TABLE_CREATE";
		m_callBackHandler
				.sendStatusTuple(m_serviceName, m_serviceType, m_tableName, action, "STARTED");
		while (m_callBackHandler.stillRunning()) {
			try {
				// The one-second wait makes the loop check stillRunning() again, so a shutdown
				// ends the wait within about a second.
				if (!m_tableLatch.await(1, TimeUnit.SECONDS))
					continue;
				// run() of the creating task takes the latch out of the map when creation failed
				if (m_tables.get(m_tableName) != m_tableLatch)
					throw new CreateTableFailure(action, "failed for " + m_tableName + ": the table was not created");
				m_callBackHandler
						.sendStatusTuple(m_serviceName, m_serviceType, m_tableName, action, "COMPLETE");
				return;
			} catch (final InterruptedException ex) {
				// Keep waiting while the operator is still running
			}
		}

		// Reported under TABLE_CREATE because the table this task depends on never became ready.
		throw new CreateTableFailure("TABLE_CREATE", "Shutdown while waiting for table "
			+ m_tableName + " to become ready");
	}

	/**
	 * Connect to the internal LiveView server
	 *
	 * @throws CreateTableFailure
	 */
	private void connectToLiveView() throws CreateTableFailure {
		ConnectionConfig connectionConfig = createConnectionConfig();
		m_logger.debug("TableCreateTask.connectToLiveView");
		// Retries every second, until shutdown, while the server is unreachable or not started. Any
		// other error ends the attempt.
		while (m_liveViewConnection == null) {
			try {
				m_callBackHandler.sendStatusTuple(m_serviceName, m_serviceType, m_tableName, "CONNECT",
						"STARTED to " + redactUri(connectionConfig.getUri()));
				m_liveViewConnection = LiveViewConnectionFactory.getConnection(connectionConfig.getUri());
			} catch (LiveViewException ex) {
				m_logger.debug("TableCreateTask.connect() caught " + ex.getErrorType());
				switch (ex.getErrorType()) {
				case COULD_NOT_CONNECT:
				case COULD_NOT_CONNECT_MSG:
				case SERVER_NOT_STARTED:
					if (!m_callBackHandler.stillRunning())
						throw new CreateTableFailure("CONNECT", "Shutdown while waiting for LiveView server "
							+ redactUri(connectionConfig.getUri()));
					m_logger.info("Waiting for LiveView server " + redactUri(connectionConfig.getUri()) + " to start"); //$NON-NLS-1$
					Util.sleep(1000L);
					continue;
				default:
					throw new CreateTableFailure("CONNECT", "connect to "
						+ redactUri(connectionConfig.getUri()) + " failed: " + ex.getMessage());
				}
			}
		}
		m_callBackHandler
				.sendStatusTuple(m_serviceName, m_serviceType, m_tableName, "CONNECT",
						"COMPLETE: " + m_liveViewConnection.getConnectionURI());
	}

	/**
	 * Create a connection configuration for accessing the internal LiveView server
	 *
	 * @return
	 * @throws CreateTableFailure
	 */
	private ConnectionConfig createConnectionConfig() throws CreateTableFailure {
		ConnectionConfig connectionConfig = new ConnectionConfig();
		String lvURI;
		int lvPort = m_callBackHandler.getLvPort();
		if (lvPort == 0) {
			lvURI = getEncapsulatingURI();
		}
		else {
			lvURI = "lv://localhost:"; //$NON-NLS-1$
			lvURI += lvPort;
		}
		m_logger.debug("TableCreateTask.createConnectionConfig uri: " + redactUri(lvURI));
		try {
			connectionConfig.setUri(lvURI);
		} catch (LiveViewException ex) {
			// This can only happen if the uri is malformed
			throw new CreateTableFailure("CONNECT",
					"connect to " + redactUri(connectionConfig.getUri()) + " failed: " + ex.getMessage());
		}
		return connectionConfig;
	}

	/**
	 * Strip any user credentials from a URI so it can be logged or reported
	 */
	private static String redactUri(String uri) {
		if (uri == null) {
			return null;
		}
		try {
			URI parsed = new URI(uri);
			if (parsed.getUserInfo() == null) {
				return uri;
			}
			return new URI(parsed.getScheme(), null, parsed.getHost(), parsed.getPort(), parsed.getPath(),
				parsed.getQuery(), parsed.getFragment()).toString();
		} catch (URISyntaxException e) {
			return "<unparseable uri>";
		}
	}

	/**
	 * Build the URI of the internal LiveView server from the system properties
	 *
	 * @return
	 * @throws CreateTableFailure
	 */
	String getEncapsulatingURI() throws CreateTableFailure {
		final String username = Util.getSystemProperty("liveview.internal.username");
		final String password = Util.getSystemProperty("liveview.internal.password");
		try {
			String auth = null;
			if (password != null || username != null) {
				// A colon would split the name into user and password inside the URI user info, so
				// it is rejected.
				if (username != null && username.contains(":"))
					throw new CreateTableFailure("CONNECT", " failed, username invalid: " + username);
				// Username "u" with no password gives "u"; no username with password "p" gives
				// ":p".
				auth = String.format("%s%s%s", username == null ? "" : username, password == null ? "" : ":",
					password == null ? "" : password);
			}
			final boolean doTLS = Util.getSystemProperty("liveview.ssl.only", "false").equals("true");
			final String protocol = doTLS ? "lvs" : "lv";
			// Defaults are 10443 for TLS and 10080 otherwise.
			final int port = doTLS ? Util.getIntSystemProperty("liveview.ssl.port", 10443)
				: Util.getIntSystemProperty("liveview.port", 10080);
			final URI builtURI = new URI(protocol, auth, com.streambase.liveview.client.internal.Util.getHostName(),
				port, null, null, null);
			return builtURI.toString();
		} catch (URISyntaxException e) {
			throw new CreateTableFailure("CONNECT", " failed; " + e.getMessage());
		}
	}

	/**
	 * Create the statistics table in LiveView
	 *
	 * @throws CreateTableFailure
	 */
	private void createTable() throws CreateTableFailure {
		m_logger.debug("TableCreateTask.createTable " + m_tableName);
		String action = "TABLE_CREATE";
		m_callBackHandler
			.sendStatusTuple(m_serviceName, m_serviceType, m_tableName, "TABLE_CREATE",
				"STARTED");
		// "id" is used below as the table's primary key, so the schema must contain it.
		if (!m_statCommand.schema.hasField(Common.RECORD_ID_FIELD)) {
			throw new CreateTableFailure("TABLE_CREATE", "failed for " + m_tableName
				+ " . Cannot create a statistics table without an " + Common.RECORD_ID_FIELD + " field");
		}
		try {
			TableAdminManager tableAdminManager = m_liveViewConnection.getTableAdminManager();
			m_logger.debug(MessageFormat.format("{0}: create table {1}, schema {2}", m_displayName, m_tableName,
				m_statCommand.schema.toHumanString()));
			tableAdminManager.createTable(m_tableName, "Cluster monitor table for " + m_tableName, m_statCommand.schema,
				new String[] { Common.RECORD_ID_FIELD });
		} catch (final LiveViewException ex) {
			m_logger.debug(MessageFormat.format("{0}: create table {1} failed: {2}", m_displayName, m_tableName, ex));
			throw new CreateTableFailure("TABLE_CREATE", "failed for "
				+ m_tableName + " : " + ex.getMessage());
		}
	}

	/**
	 * Wait for the table to reach the given status
	 *
	 * @param action
	 * @param tableStatus
	 * @throws CreateTableFailure
	 *             for a variety of LiveView failures
	 */
	private void waitForTableTransition(String action, final Table.TableStatus tableStatus) throws CreateTableFailure {
		final QueryConfig qc = new QueryConfig();
		// Matches only the row for this table, e.g. Name=="MyTable"; continuous updates then
		// report each status change.
		qc.setQuery(LVTABLES_NAME, MessageFormat.format("Name==\"{0}\"", m_tableName));
		qc.setQueryType(LiveViewQueryType.SNAPSHOT_AND_CONTINUOUS);

		LVTableListener tableListener = new LVTableListener(tableStatus);
		final Query query = m_liveViewConnection.registerQuery(qc, tableListener);
		// Polls every 100 ms until the listener finishes or the deadline passes.
		long timeout = System.currentTimeMillis() + DEFAULT_WAIT_MILLISECONDS;

		while (System.currentTimeMillis() <= timeout && !tableListener.getDone()) {
			Util.sleep(100L); // Brief pause in case we can wait more
		}
		try {
			if (!tableListener.getSucceed()) {
				// A timeout is reported only if the listener did not succeed. A query that closed
				// without an error leaves the error message empty.
				if (System.currentTimeMillis() > timeout) {
					throw new CreateTableFailure(action, "failed for " + m_tableName + " did not complete in "
						+ DEFAULT_WAIT_MILLISECONDS + " milliseconds");
				}
				else {
					throw new CreateTableFailure(action, "failed for " + m_tableName + ": "
						+ tableListener.getErrorMessage());
				}
			}
		} finally {
			// The query is closed on every path, including success.
			query.close();
		}
	}

	/**
	 * Start the newly created table to get rows
	 *
	 * @throws CreateTableFailure
	 */
	private void startTable() throws CreateTableFailure {
		m_logger.debug("TableCreateTask.startTable " + m_tableName + ", schema: "
			+ m_statCommand.schema.toHumanString());
		String action = "TABLE_START";
		m_callBackHandler.sendStatusTuple(m_serviceName, m_serviceType, m_tableName, "TABLE_START",
				"STARTED");
		try {
			TableAdminManager tableAdminManager = m_liveViewConnection.getTableAdminManager();

			tableAdminManager.startTables(new String[]{m_tableName});
		}
		catch (LiveViewException ex) {
			// Quietly ignore attempt to start if table is already running or load has started
			if (ex.getErrorType() != LiveViewExceptionType.TABLE_IS_ALREADY_RUNNING &&
					ex.getErrorType() != LiveViewExceptionType.TABLE_IS_ALREADY_LOADING) {
				throw new CreateTableFailure(action, "failed for " + m_tableName + ": " + ex.getMessage());
			}
		}
	}

	/**
	 * A call back for methods and attributes of the container task
	 */
	interface CallBackHandler {
		/**
		 * Generate a status tuple, will not throw exceptions since that would abort
		 * call processing
		 *
		 * @param serviceName
		 * @param serviceType
		 * @param tableName
		 * @param action
		 * @param message
		 */
		void sendStatusTuple(String serviceName, String serviceType, String tableName, String action, String message);

		/**
		 * Generate a command tuple with the given parameters. No need for an event time
		 * as it is really intended for local processing
		 *
		 * @param serviceName
		 * @param serviceType
		 * @param serviceAddress
		 * @param tableName
		 * @param command
		 * @param statCommand
		 */
		void sendTableCreateOutputTuple(String serviceName, String serviceType, String serviceAddress,
			String tableName, String command, StatCommand statCommand);

		/**
		 * If the operator has been shutdown then stop what you are doing
		 *
		 * @return
		 */
		boolean stillRunning();

		/**
		 * Get the LiveView port
		 *
		 * @return
		 */
		int getLvPort();
	}

	/**
	 * An error of any sort in creating and initializing a table
	 */
	private static class CreateTableFailure extends Exception {
		/**
		 * The step that failed; run() copies it into the status tuple.
		 */
		final String action;

		CreateTableFailure(final String action, final String message) {
			super(message);
			this.action = action;
		}
	}

	/**
	 * Let the snapshot wait for the table actually being defined
	 */
	private class LVTableListener extends AbstractQueryListener {

		// The status the table is expected to reach, DEFINED or ENABLED
		private final Table.TableStatus m_targetStatus;

		private final AtomicBoolean succeed = new AtomicBoolean(false);
		private final AtomicBoolean done = new AtomicBoolean(false);
		private String m_errorMessage;

		private LVTableListener(final Table.TableStatus tStatus) {
			m_targetStatus = tStatus;
			m_errorMessage = "";
		}

		boolean getDone() {
			return done.get();
		}

		boolean getSucceed() {
			return succeed.get();
		}

		String getErrorMessage() {
			return m_errorMessage;
		}

		@Override
		public void tupleAdded(TupleAddedEvent event) {
			final Tuple t = event.getTuple();
			try {
				String status = t.getString("StatusENUM");
				if ("ERROR".equals(status)) {
					// Error text is appended, so several ERROR rows accumulate into one message.
					m_errorMessage += t.getString("StatusMessage");
					m_logger.debug(
							MessageFormat.format("LVTableListener({0}).tupleAdded ERROR: {1}", m_tableName, m_errorMessage));
					succeed.set(false);
					done.set(true);
				} else if (m_targetStatus.name().equals(status)) {
					succeed.set(true);
					done.set(true);
				}
			} catch (final Exception e) {
				m_logger.warn(MessageFormat.format("Exception in addTuple for table {0}", m_tableName));
			}
		}

		/**
		 * Handle an update. This will always include a previous tuple because this only
		 * listens on a key field
		 */
		@Override
		public void tupleUpdated(TupleUpdatedEvent event) {

			final Tuple t = event.getTuple();
			try {
				final String status = t.getString("StatusENUM");
				if ("ERROR".equals(status)) {
					m_errorMessage += t.getString("StatusMessage");
					m_logger.debug(MessageFormat.format("LVTableListener({0}.tupleUpdated ERROR: {1}", m_tableName, m_errorMessage));
					succeed.set(false);
					done.set(true);
				} else if (m_targetStatus.name().equals(status)) {
					succeed.set(true);
					done.set(true);
				}
			} catch (final Exception e) {
				m_logger.debug(MessageFormat.format("Exception in updateTuple for table {0}", m_tableName, e));
				m_logger.warn(MessageFormat.format("Exception in updateTuple for table {0}: {1}", m_tableName, e.getMessage()));
			}
		}

		public void tupleRemoved(TupleRemovedEvent event) {
			m_logger.debug("Received table removed tuple for table " + m_tableName + ": " + event);
		}

		@Override
		public void snapshotBegin(BeginSnapshotEvent event) {
		}

		@Override
		public void snapshotEnd(EndSnapshotEvent event) {
		}

		@Override
		public void exceptionRaised(QueryExceptionEvent event) {
			m_logger.debug("LVTableListener:", event.getException());
			String msg = MessageFormat.format("Table: {0} Exception: {1}", m_tableName,
				event.getException().getMessage());
			m_logger.warn(msg);
			// Replaces any accumulated row errors; the wait ends as failed.
			m_errorMessage = msg;
			succeed.set(false);
			done.set(true);
		}

		@Override
		public void queryClosed(QueryClosedEvent event) {
			m_logger.debug(MessageFormat.format("LVTableListener: query closed for table: {0}", m_tableName));
			// Ends the wait without setting succeed, so a closed query counts as failure.
			done.set(true);
		}
	}

}
