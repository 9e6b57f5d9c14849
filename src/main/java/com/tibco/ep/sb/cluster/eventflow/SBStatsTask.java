package com.tibco.ep.sb.cluster.eventflow;

import com.streambase.sb.StreamBaseException;
import com.streambase.sb.client.StreamBaseURI;
import com.streambase.sb.monitor.MonitorListener;
import com.streambase.sb.monitor.Snapshot;
import com.streambase.sb.monitor.StreamBaseMonitor;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects monitor snapshots for one service. Each start() launches a new thread running run(),
 * and snapshots come back through snapshotReceived().
 */
class SBStatsTask implements Runnable, MonitorListener 
{
    
    private final Logger m_logger = LoggerFactory.getLogger(SBStatsTask.class);
    /**
     * False until start() and cleared by stop(). The connect loop, nap() and snapshotReceived()
     * all check it to wind down.
     */
    private final AtomicBoolean m_shouldRun = new AtomicBoolean();
    private final CallBackHandler m_callBackHandler;
    private final String m_serviceName; 
    private final String m_serviceAddress;
    private String m_userName;
    private String m_password;
    private SBMonitorCommand m_sbMonitorCommand;
    private StreamBaseMonitor m_sbMonitor;
    private Thread m_thread;
    
    SBStatsTask(CallBackHandler callBackHandler, String serviceName, String serviceAddress) 
    {
        m_callBackHandler = callBackHandler;
        m_serviceName = serviceName;
        m_serviceAddress = serviceAddress;
    }
    
    void start(SBMonitorCommand sbMonitorCommand) 
    {
        // The thread of an earlier start() may not have seen stop() yet. Wait for it to end, so
        // that only one monitor runs.
        if (m_thread != null && !m_shouldRun.get()) 
        {
            try 
            {
                m_thread.join();
            } 
            catch (InterruptedException e) 
            {
                Thread.currentThread().interrupt();
            }
        }
        m_sbMonitorCommand = sbMonitorCommand;
        String tableName = sbMonitorCommand.tableName;
        m_userName = sbMonitorCommand.userName;
        m_password = sbMonitorCommand.password;
        // Set before the thread starts so that run() sees it as true.
        m_shouldRun.set(true);
        m_thread = new Thread(this, tableName);
        m_thread.start();
        m_callBackHandler.sendStatusTuple(m_serviceName, tableName, "DATA_COLLECTION", "STARTED");
    }
    
    void stop() 
    {
        m_logger.debug("SBStatsTask.stop() called for " + m_serviceName);
        // compareAndSet makes repeated stop() calls send STOPPED only once per start.
        if (m_shouldRun.compareAndSet(true, false)) 
        {
            m_logger.debug("Stopping SBStatsTask " + m_serviceName);
            
            if (m_sbMonitorCommand != null) 
            {
                m_callBackHandler.sendStatusTuple(m_serviceName,
                        m_sbMonitorCommand.tableName, "DATA_COLLECTION", "STOPPED");
            }
        }
    }

    @Override
    public void run() 
    {
        m_logger.debug("SBStatsTask: " + m_serviceName + " " + m_serviceAddress + ": running");
        
        // Also returns true when stopped before connecting, so the flag is checked again below.
        if (!connectToSBServer()) 
        {
            // connection failed due to an error.
            return;
        }
        
        if (m_shouldRun.get()) 
        {
            // configure and start the StreamBase Monitor 
            m_sbMonitor.enableOperatorDetail(false);
            m_sbMonitor.addMonitorListener(this);
            try 
            {
                // Blocks and delivers snapshots to snapshotReceived() until the monitor is
                // terminated.
                m_sbMonitor.run();
            } 
            catch (StreamBaseException e) 
            {
                // Errors that occur after stop() are not reported.
                if (m_shouldRun.get()) 
                {
                    m_callBackHandler.dataCollectionError(m_serviceName, e.getMessage());
                }
            }
        }
        // Whether the monitor ran, failed or was stopped before it ran, release it.
        if (m_sbMonitor != null) 
        {
            m_sbMonitor.terminate();
        }
    }

    /* Connect to the StreamBase Server and
     * create a StreamBaseMonitor.
     * 
     * Retry for 5 seconds if connection failed.
     */
    private boolean connectToSBServer()  
    {
        // Deadline is now plus 5000 ms. It is only checked after a failed attempt, so with
        // one-second pauses the last try can start after the deadline.
        long timedOutTime = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(5);
        while (m_shouldRun.get()) 
        {
            m_callBackHandler.sendStatusTuple(m_serviceName, "", "CONNECT", "STARTED to " + m_serviceAddress);
            try 
            {
                StreamBaseURI streamBaseURI = new StreamBaseURI(m_serviceAddress);
                // userName must be non-null; an empty name means connecting without credentials.
                if (!m_userName.isEmpty()) 
                {
                    // a username is supplied, add it to the URI connection parameters
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("user", m_userName);
                    params.put("password", m_password);
                    // Only host and port are carried over from the original address, plus the
                    // credentials.
                    streamBaseURI = new StreamBaseURI(streamBaseURI.getHost(), streamBaseURI.getPort(), params);
                }
                m_sbMonitor = new StreamBaseMonitor(streamBaseURI);
                m_callBackHandler.sendStatusTuple(m_serviceName, "", "CONNECT", "COMPLETE to " + m_serviceAddress);
                // connection success
                break;
            } 
            catch (StreamBaseException ex) 
            {
                m_callBackHandler.sendStatusTuple(m_serviceName, "", "CONNECT", "ERROR to " + m_serviceAddress + ": " + ex.getMessage());
                m_sbMonitor = null;
                if (System.currentTimeMillis() > timedOutTime) 
                {
                    // connection error (including connection timeout)
                    m_callBackHandler.dataCollectionError(m_serviceName, "connection failed: " + ex.getMessage());
                    return false;
                }
                // retry connecting every second until timeout
                nap(TimeUnit.SECONDS.toMillis(1));
            }
        }
        return true;
    }
    
    @Override
    public void snapshotReceived(Snapshot monSnap) 
    {
        if (!m_shouldRun.get()) 
        {
            // stop() does not terminate the monitor. Shutdown happens here, on the first snapshot
            // after the stop.
            m_sbMonitor.terminate();
            return;
        }
        m_callBackHandler.sendStats(m_serviceName, monSnap);
        
    }

    /**
     * Wait for the given time, or until the task is stopped.
     */
    private void nap(final long milliseconds) 
    {
        long napTimeOver = System.currentTimeMillis() + milliseconds;
        // Returns early once the task is stopped. Interrupts are swallowed and the wait continues.
        while (m_shouldRun.get()) 
        {
            if (System.currentTimeMillis() < napTimeOver) 
            {
                try 
                {
                    // Always sleeps a whole second, so nap(1500) lasts about 2 s.
                    Thread.sleep(TimeUnit.SECONDS.toMillis(1));
                } 
                catch (InterruptedException ignore) 
                {
                    // ignored
                }
            }
            else
            {
                break;
            }
        }
    }

    /**
     * Interface implemented within the SBStats Operator to
     * allow callback access to operator services
     */
    interface CallBackHandler 
    {
        
        /**
         * Callback method for sending status data tuples
         */
        void sendStatusTuple(String serviceName, String tableName, String action, String message);
        
        /**
         * Run when getting exceptions from the StreamBase connection
         */
        void dataCollectionError(String serviceName, String error);
        
        /**
         * Callback to process the SBMonitor snapshot
         */
        void sendStats(String serviceName, Snapshot monSnap);
    }
}
