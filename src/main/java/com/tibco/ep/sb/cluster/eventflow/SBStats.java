/*
 * Receives service discovery tuples on its single input port and keeps one SBStatsTask per service
 * name. ADD_STATISTIC starts collection for a service, and REMOVE_SERVICE stops its task and drops
 * it. Each task runs its own thread and calls back into sendStats, sendStatusTuple and
 * dataCollectionError. Those callbacks turn snapshots and status changes into tuples sent
 * asynchronously, on output port 0 for statistics and port 1 for status. typecheck must set the
 * output schemas before init caches them, and every callback relies on those cached schemas.
 */
package com.tibco.ep.sb.cluster.eventflow;

import com.streambase.sb.Schema;
import com.streambase.sb.StreamBaseException;
import com.streambase.sb.Tuple;
import com.streambase.sb.TupleException;
import com.streambase.sb.adapter.common.AdapterUtil;
import com.streambase.sb.monitor.ModuleInfo;
import com.streambase.sb.monitor.Snapshot;
import com.streambase.sb.operator.Operator;
import com.streambase.sb.operator.Parameterizable;
import com.streambase.sb.operator.TypecheckException;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;

public class SBStats extends Operator implements Parameterizable, SBStatsTask.CallBackHandler 
{

    private static final long serialVersionUID = 1L;
    private final Logger m_logger;
    private final String OPERATOR_NAME = SBStats.class.getSimpleName();
    
    private final String SHORT_DISPLAY_NAME = "StreamBase Statistics";
    private final String LONG_DISPLAY_NAME = "Tibco StreamBase Statistics Operator";
    
    /**
     * Keyed by service name and changed only in processTuple; task callbacks never read it.
     */
    private final HashMap<String, SBStatsTask> m_statsTasks = new HashMap<String, SBStatsTask>();
    /**
     * Starts at 0 and is bumped with incrementAndGet, so the first record gets id 1. Being atomic,
     * task threads of different services that send at the same time never get the same id.
     */
    private final AtomicLong m_recordIds = new AtomicLong(0);
    
    // The schema that this operator uses to create statistics data
    private Schema m_statusSchema;
    private Schema m_statisticOutputSchema;
    
    private static final int TABLE_CREATE_INPUT_PORT = 0;
    private static final int STATISTIC_OUTPUT_PORT = 0;
    /**
     * Port 0 carries wrapped statistics and port 1 carries status records, matching the one-input,
     * two-output setPortHints(1, 2) in the constructor.
     */
    private static final int STATUS_OUTPUT_PORT = 1;
    
    public SBStats() 
    {
        m_logger = getLogger();
        setPortHints(1, 2);
        setDisplayName(LONG_DISPLAY_NAME);
        setShortDisplayName(SHORT_DISPLAY_NAME);
    }

    @Override
    public void typecheck() throws TypecheckException 
    {
        requireInputPortCount(1);
        
        Schema inputSchema = getInputSchema(TABLE_CREATE_INPUT_PORT);
        
        // check that the input schema matches the discovery schema
        AdapterUtil.validateSchema(this,
                SchemaDiscoverySchemaHelper.SCHEMA, inputSchema, 
                true, TABLE_CREATE_INPUT_PORT, "tableCreate", null, true, null);
        
        // Both output schemas are fixed and do not depend on the validated input schema.
        setOutputSchema(STATISTIC_OUTPUT_PORT, StatisticOutputSchemaHelper.SCHEMA); 
        setOutputSchema(STATUS_OUTPUT_PORT, StatusSchemaHelper.SCHEMA); 
    }

    @Override
    public void init() throws StreamBaseException
    {
        super.init();
        
        m_logger.debug(OPERATOR_NAME + " operator initializing");
              
        // Cache the Schemas of output ports in the init().
        // Initialize in the init() and not the constructor because output port schemas 
        // are not set until the operator typecheck() call, which happens
        // after the operator constructor runs but just before this init() runs
        m_statisticOutputSchema = getOutputSchema(STATISTIC_OUTPUT_PORT);
        m_statusSchema = getOutputSchema(STATUS_OUTPUT_PORT);
    }
    
    @Override
    public void shutdown()
    {
        // stop only clears each task's run flag and emits a STOPPED status, without waiting. Each
        // thread ends on its own once it next checks the flag in its connect loop, nap or
        // snapshotReceived.
        for (SBStatsTask sbStatsTask : m_statsTasks.values()) 
        {
            sbStatsTask.stop();
        }      
    }
    
    @Override
    public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException
    {
        m_logger.debug(String.format("SBStats.processTuple(): %s", tuple.toString(true)));
                
        String serviceName = tuple.getString(SchemaDiscoverySchemaHelper.IDX_FIELD_SERVICE_NAME);
        String serviceType = tuple.getString(SchemaDiscoverySchemaHelper.IDX_FIELD_SERVICE_TYPE);
        String serviceAddress = tuple.getString(SchemaDiscoverySchemaHelper.IDX_FIELD_SERVICE_ADDRESS);
        String tableCommand = tuple.getString(SchemaDiscoverySchemaHelper.IDX_FIELD_TABLE_COMMAND);
        
        // Tuples for any other service type are logged and dropped before the table command is
        // read, so neither add nor remove acts on them.
        if (!serviceType.equals("eventflow") && !serviceType.equals("liveview"))
        {
            m_logger.warn(OPERATOR_NAME + " ignoring serviceType tuple: " + tuple.toString(true));
            return;
        }
        
        if (tableCommand.equals("ADD_STATISTIC")) 
        {
            SBMonitorCommand sbMonitorCommand = SBMonitorCommand.deserialize(
                    tuple.getBlobBuffer(SchemaDiscoverySchemaHelper.IDX_FIELD_STAT_COMMAND));
            // The lambda runs only for a service name not yet in the map; otherwise the stored
            // task is reused and start is called on it again.
            SBStatsTask sbStatsTask = m_statsTasks.computeIfAbsent(serviceName, 
                    n -> new SBStatsTask(SBStats.this, n, serviceAddress));
            sbStatsTask.start(sbMonitorCommand);
        } 
        else 
        {
            // Any command other than ADD_STATISTIC is handled as a removal; the assert checks this
            // only when assertions are enabled.
            assert (tableCommand.equals("REMOVE_SERVICE"))
                    : OPERATOR_NAME + " unexpected tableCommand: " + tuple.toString(true);
            SBStatsTask sbStatsTask = m_statsTasks.remove(serviceName);
            // Removing a service that has no task does nothing.
            if (sbStatsTask != null) 
            {
                sbStatsTask.stop();
            }
        }
    }

    /**
     * Callback method for sending status data tuples
     */
    @Override
    public void sendStatusTuple(String serviceName, String tableName, String action,
            String message) 
    {
        // Declared outside the try so the warning can print it; it stays null if createTuple
        // itself throws.
        Tuple tuple = null;
        try 
        {
            tuple = StatusSchemaHelper.createTuple(m_statusSchema,
                    serviceName, "eventflow", tableName, action, message);
            m_logger.debug(OPERATOR_NAME + ".sendStatusTuple: " + tuple.toString(true));
            // Reached both from the operator thread, through SBStatsTask.start(), and from task
            // threads during connect, hence the asynchronous send.
            sendOutputAsync(STATUS_OUTPUT_PORT, tuple);
        } 
        catch (StreamBaseException e) 
        {
            m_logger.warn(MessageFormat.format(
                    "{0} sending tuple {1} to port {2} failed {3}", OPERATOR_NAME,
                    tuple, STATUS_OUTPUT_PORT, e.getMessage()));
        }
        
    }

    @Override
    public void dataCollectionError(String serviceName, String error) 
    {
        m_logger.warn(MessageFormat.format("{0}: data collection for service {1}: {2}", 
                OPERATOR_NAME, serviceName, error));
        
        // The table name is empty because the error belongs to the whole service, not to one
        // table. The same text also goes to the operator's error output.
        sendStatusTuple(serviceName, "", "DATA_COLLECTION", "ERROR: " + error);
        sendErrorOutput(MessageFormat.format("Failed collection StreamBase Statistics from {0}: {1}", 
                serviceName, error));
    }
    
    @Override
    public void sendStats(final String serviceName,  final Snapshot monSnap) 
    {
        long heapMemInUse = monSnap.getSystemInfo().getUsedMemory();
        long totalQueueDepth = 0;
        
        // loop through the container-module pairs in the node...
        Iterator<ModuleInfo> moduleInfos = monSnap.moduleInfos();
        // Sums the current length of every queue across all modules. For example, queues of length
        // 3, 4 and 0 give a totalQueueDepth of 7.
        while (moduleInfos.hasNext()) 
        {
            ModuleInfo moduleInfo = moduleInfos.next();
            
            // loop through the queues in each container...
            for (ModuleInfo.QueueInfo queueInfo: moduleInfo.queues()) 
            {
                totalQueueDepth += queueInfo.getCurrentQueueLength();
            }
        }

        // The data tuple is wrapped under table name StreamBaseInfo, the same name
        // SBMonitorCommandFactory gives the command. A TupleException only logs, so the calling
        // task thread carries on with later snapshots.
        try 
        {
            // send the statistics as a tuple
            sendStatisticTuple("StreamBaseInfo", 
                    SBStatsSchemaHelper.createTuple(
                    serviceName, m_recordIds.incrementAndGet(), 
                    monSnap.getTimestamp(), 
                    heapMemInUse, totalQueueDepth));
        } 
        catch (TupleException e) 
        {
            m_logger.warn(MessageFormat.format(
                    "{0} create {1} tuple failed {2}", 
                    OPERATOR_NAME, SBStatsSchemaHelper.SCHEMA.getName(), e.getMessage()));
        }
        
    }

    /**
     * Callback to send the statistic tuple.
     */
    private void sendStatisticTuple(final String tableName, final Tuple dataTuple) 
    {
        // Declared outside the try so the warning can print it; it stays null if wrapping fails.
        Tuple tuple = null;
        try 
        {
            // Wraps the per-table data tuple in the statistic output schema that init cached.
            // Failures are logged rather than thrown back to the calling task thread.
            tuple =  StatisticOutputSchemaHelper.createTuple(m_statisticOutputSchema, 
                    tableName, dataTuple);
            m_logger.trace(OPERATOR_NAME + ".sendStatisticTuple: " + tuple.toString(true));
            sendOutputAsync(STATISTIC_OUTPUT_PORT, tuple);
        } 
        catch (StreamBaseException e) 
        {
            m_logger.warn(MessageFormat.format(
                    "Sending tuple {0} to port {1} failed {2}", tuple,
                    STATISTIC_OUTPUT_PORT, e.getMessage()));
        }
        
    }
}
