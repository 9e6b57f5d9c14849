/*
 * Runs a background thread that periodically asks a callback to trim rows older than an age limit
 * from one table, and reports start and stop through status callbacks. start() sets the run flag,
 * spawns a thread that executes run(), and sends STARTED; run() sleeps for the check interval,
 * then requests a trim while the flag holds; stop() clears the flag once and sends STOPPED. The
 * flag is shared between the caller's thread and the worker thread.
 */
package com.tibco.ep.sb.cluster.eventflow;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class TableTrimmerTask implements Runnable
{

	/**
	 * Trim requests reach this handler from the worker thread, while status messages come from
	 * whichever thread calls start() or stop().
	 */
	interface CallBackHandler
	{
		void sendStatusTuple(String serviceType, String table, String commandName, 
				String commandStatus);

		void sendTrimTuple(String tableName, long rowAgeLimitSeconds);
	}
	
    private final Logger m_logger = LoggerFactory.getLogger(TableTrimmerTask.class.getName());

    private static final String DISPLAY_NAME = "TableTrimmerTask";

    private final CallBackHandler m_callBackHandler;

    /**
     * Read by the worker both before and after each sleep, so a stop() during the sleep suppresses
     * the pending trim.
     */
    private final AtomicBoolean m_shouldRun = new AtomicBoolean();
    private final String m_serviceType;
	private final String m_tableName;
    private final long m_rowAgeLimitSeconds;
    private final long m_checkIntervalSeconds;
    private Thread m_thread;

    TableTrimmerTask( CallBackHandler trimCallBack, String serviceType, 
    		String tableName, long rowAgeLimitSeconds, long checkIntervalSeconds ) 
    {
        m_callBackHandler = trimCallBack;
        m_serviceType = serviceType;
        m_tableName = tableName;
        assert rowAgeLimitSeconds > 0 : "TableTrimmerTaskvalue to small for rowAgeLimitSeconds: " +
        	rowAgeLimitSeconds;
        m_rowAgeLimitSeconds = rowAgeLimitSeconds;
        assert checkIntervalSeconds > 0 : 
        	"TableTrimmerTaskvalue to small for rowCheckIntervalSeconds: " + checkIntervalSeconds;
        m_checkIntervalSeconds = checkIntervalSeconds;
    }

    void start()
    {
        m_shouldRun.set(true);
        // No support for restart
        assert m_thread == null: "TableTrimmerTask start called twice for table " +
        	m_tableName;
        m_thread = new Thread( this, DISPLAY_NAME + " " + m_tableName );
        m_thread.start();
        m_callBackHandler.sendStatusTuple( m_serviceType, m_tableName,
        	"TABLE_TRIM", "STARTED" );
    }

    void stop()
    {
    	m_logger.debug("TableTrimmerTask.stop() called for table " +
        	m_tableName );
        // compareAndSet means a repeated stop(), or one made before start(), sends no STOPPED
        // status.
        if ( m_shouldRun.compareAndSet( true, false ))
        {
        	m_logger.debug("Stopping " + DISPLAY_NAME + " table " + m_tableName);
            m_callBackHandler.sendStatusTuple( m_serviceType, m_tableName,
        		"TABLE_TRIM", "STOPPED" );
        }
    }

    @Override
    public void run()
    {
        while ( m_shouldRun.get() )
        {
        	// For example, an interval of 30 seconds becomes 30000 ms.
        	long sleepInterval = TimeUnit.SECONDS.toMillis( m_checkIntervalSeconds );
            try
            {
                // stop() does not interrupt this sleep, so the thread may last up to one more
                // interval after stopping.
                Thread.sleep( sleepInterval );
            }
            catch ( InterruptedException ignored )
            {
                // ignored
            }
            if ( m_shouldRun.get() )
            {
                m_callBackHandler.sendTrimTuple( m_tableName, m_rowAgeLimitSeconds );
            }
        }
    }

}
