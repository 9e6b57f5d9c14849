package com.tibco.ep.sb.cluster.eventflow;

import com.tibco.ep.dtm.management.DtmCommand;
import com.tibco.ep.dtm.management.DtmContext;
import com.tibco.ep.dtm.management.DtmDestination;
import com.tibco.ep.dtm.management.DtmResults;

import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Periodically executes a data collection DTM command on a node via the DTM API.
 * Emits results of the data collection to a CallBack interface.
 *
 */
class DtmStatTask implements Runnable {

    private static final String STATISTICS_ENABLE_COMMAND = "enable";
    private static final String STATISTICS_DISPLAY_COMMAND = "display";
    private static final String STATISTICS_PARAMETER = "statistics";

    private final Logger m_logger = LoggerFactory.getLogger(DtmStatTask.class);

    private final CallBackHandler m_callBackHandler;
    private final String m_serviceName;
    private final NodeCommand m_nodeCommand;
    private final DtmDestination m_destination;
    private final DtmProgressMonitor m_monitor;
    /**
     * Cleared by stop(), or by the task itself on a command failure. The loop checks it only
     * between collections, so a running command finishes first.
     */
    private final AtomicBoolean m_shouldRun = new AtomicBoolean();
    /**
     * Set once in start(). The assert there rejects a second start.
     */
    private Thread m_thread;

    interface CallBackHandler {
        /**
         * Data collection task encountered an error.
         *
         * @param serviceName service name
         * @param nodeCommand data collection spec
         * @param errorMessage error message
         */
        void dataCollectionError(String serviceName, NodeCommand nodeCommand, String errorMessage);

        /**
         * Results returned from DTM command.
         *
         * @param serviceName service name
         * @param nodeCommand data collection spec
         * @param results DTM command results
         */
        void results(String serviceName, NodeCommand nodeCommand, DtmResults results);

        /**
         * Send a data collection status tuple.
         *
         * @param serviceName service name
         * @param tableName table name
         * @param action action
         * @param message status message
         */
        void sendStatusTuple(String serviceName, String tableName, String action, String message);
    }

    /**
     * Construct a data collection task. Data collection can be disabled by calling stop().
     * Data collection can be restarted by creating a new DtmStatTask and calling start.
     *
     * @param callBackHandler interface to send results
     * @param serviceName service name
     * @param nodeCommand data collection spec
     */
    DtmStatTask(final CallBackHandler callBackHandler, final String serviceName, final NodeCommand nodeCommand) {
        m_callBackHandler = callBackHandler;
        m_serviceName = serviceName;
        m_nodeCommand = nodeCommand;
        // Built once and reused for every collection run.
        m_destination = createDestination();
        m_monitor = new DtmProgressMonitor(m_logger, m_nodeCommand.tableName);
    }

    private DtmDestination createDestination() {
        final DtmDestination destination;
        // Construct DTM destination.
        if (!m_nodeCommand.userName.isEmpty()) {
            m_logger.debug(MessageFormat.format("DtmStatTask creating destination with credentials for user {0}",
                    m_nodeCommand.userName));
            // The DTM context is built from the TIBCO_EP_HOME environment variable, which must be
            // set.
            destination = new DtmDestination(m_serviceName, new DtmContext(Paths.get(System.getenv("TIBCO_EP_HOME"))),
                    m_nodeCommand.userName, m_nodeCommand.password);
        } else {
            destination = new DtmDestination(m_serviceName, new DtmContext(Paths.get(System.getenv("TIBCO_EP_HOME"))));
        }
        return destination;
    }

    /**
     * Start the data collection task, implemented by a dedicated thread.
     */
    void start() {
        // A task runs only once. Restarting collection needs a new DtmStatTask.
        assert m_thread == null;
        // STARTED is sent before the thread exists, so it always comes before any result or error
        // from that thread.
        m_callBackHandler.sendStatusTuple(
                m_serviceName,
                m_nodeCommand.tableName,
                Common.ACTION_DATA_COLLECTION,
                Common.ACTION_STARTED);

        m_thread = new Thread(this, m_nodeCommand.tableName);
        // The flag is set before the thread starts, so run() sees it true.
        m_shouldRun.set(true);
        m_thread.start();
    }

    void waitForTask(final long timeoutMilliseconds) {
        try {
            // Waits at most the timeout; 0 waits until the thread ends. An interrupt ends the wait
            // early, and the interrupt status is not restored.
            m_thread.join(timeoutMilliseconds);
        } catch (final InterruptedException e) {
            // There's nothing we can do about it...
        }
    }

    /**
     * Stop the data collection task, which will happen in between data collection attempts.
     * Stopping a stopped task has no effect.
     */
    void stop() {
        m_logger.debug("DtmStatTask.stop() called for " + m_serviceName + ", " + m_nodeCommand.tableName);
        // compareAndSet makes only the first stop send STOPPED. A task that already stopped itself
        // after an error sends no STOPPED.
        if (m_shouldRun.compareAndSet(true, false)) {
            m_logger.debug("Stopping DtmStatTask " + m_serviceName + ", " + m_nodeCommand.tableName);
            m_callBackHandler.sendStatusTuple(
                    m_serviceName,
                    m_nodeCommand.tableName,
                    Common.ACTION_DATA_COLLECTION,
                    Common.ACTION_STOPPED);
        }
    }

    @Override
    public void run() {
        // A statistics display needs the statistic enabled first. If enabling fails, the flag is
        // cleared and the loop never runs.
        if (m_shouldRun.get() && m_nodeCommand.isStatisticsTarget() && m_nodeCommand.adminCommand.equals(STATISTICS_DISPLAY_COMMAND)) { // NOSONAR
            // Enable before display for statistics target
            enableStatistic();
        }
        // Runs are scheduled at fixed start times, so command time does not add to the interval.
        // With an interval of 10000 ms, a 3000 ms run sleeps 7000 ms. A 12000 ms run does not
        // sleep, and later runs go back to back until the schedule catches up.
        long nextStartTime = System.currentTimeMillis();
        while (m_shouldRun.get()) {
            nextStartTime += m_nodeCommand.collectionIntervalMilliseconds;
            // Drop the error text and results left from the previous run.
            m_monitor.clear();
            final DtmCommand command =
                    new DtmCommand(m_nodeCommand.adminCommand, m_nodeCommand.adminTarget, m_destination);
            command.execute(m_nodeCommand.parameters, m_monitor);
            final int rc = command.waitForCompletion();
            // A non-zero return code ends the task for good: the error is reported and no STOPPED
            // status follows.
            if (rc != 0) {
                m_shouldRun.set(false);
                m_callBackHandler.dataCollectionError(m_serviceName, m_nodeCommand, m_monitor.getError());
                break;
            }
            // Only the oldest queued result is handed on per run.
            m_callBackHandler.results(m_serviceName, m_nodeCommand, m_monitor.getResult().results);
            //
            // Adjust sleep for DTM command execution time.
            //
            final long sleepTime = nextStartTime - System.currentTimeMillis();
            if (sleepTime > 0) {
                nap(sleepTime);
            }
        }
        m_logger.debug("DtmStatTask exiting: " + m_serviceName + ", " + m_nodeCommand.tableName);
    }

    private void enableStatistic() {
        // A separate destination and monitor keep the enable command's results out of the
        // collection monitor.
        final DtmDestination destination = createDestination();
        final DtmProgressMonitor monitor = new DtmProgressMonitor(m_logger, m_nodeCommand.tableName);
        final DtmCommand command = new DtmCommand(STATISTICS_ENABLE_COMMAND, m_nodeCommand.adminTarget, destination);
        // The statistic to enable is taken from the command's "statistics" parameter.
        final String statistic = m_nodeCommand.getParameter(STATISTICS_PARAMETER);
        final HashMap<String, String> parameters = new HashMap<>();
        parameters.put(STATISTICS_PARAMETER, statistic);
        command.execute(parameters, monitor);
        final int rc = command.waitForCompletion();
        if (rc != 0) {
            m_shouldRun.set(false);
            m_callBackHandler.dataCollectionError(m_serviceName, m_nodeCommand, monitor.getError());
        }
    }

    /**
     * Sleep, ignoring interrupts.
     *
     * @param milliseconds sleep time in milliseconds
     */
    private void nap(final long milliseconds) {
        try {
            // An interrupt only shortens the sleep. Only m_shouldRun ends the loop.
            Thread.sleep(milliseconds);
        } catch (final InterruptedException e) {
            // Ignore
        }
    }

}
