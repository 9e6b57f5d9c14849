/*
 * Defines the fixed five-field schema for one StreamBase monitor sample: service, record id,
 * sample time, used memory and total queue depth. Each field's index is resolved once from that
 * schema. createTuple fills fields through those cached indexes, and SBStats wraps the result
 * under table name StreamBaseInfo.
 */
package com.tibco.ep.sb.cluster.eventflow;

import com.streambase.sb.CompleteDataType;
import com.streambase.sb.Schema;
import com.streambase.sb.Timestamp;
import com.streambase.sb.Tuple;
import com.streambase.sb.TupleException;

/**
 * A StreamBase Schema for the StreamBase Monitoring Tool's results.
 */
class SBStatsSchemaHelper 
{
    public static final String SCHEMA_NAME = "StreamBaseInfoSchema";
    public static final String USED_MEMORY_FIELD = "usedMemory"; 
    public static final String TOTAL_QUEUE_DEPTH_FIELD = "totalQueueDepth"; 
    
    private static final Schema.Field[] FIELDS = 
        {
            new Schema.Field("service", CompleteDataType.forString()),
            new Schema.Field("id", CompleteDataType.forLong()),
            new Schema.Field("time", CompleteDataType.forTimestamp()),
            new Schema.Field(USED_MEMORY_FIELD, CompleteDataType.forLong()),
            new Schema.Field(TOTAL_QUEUE_DEPTH_FIELD, CompleteDataType.forLong()),
        };
    /**
     * Built once when the class loads; SBMonitorCommandFactory assigns this same instance as a
     * monitor command's schema.
     */
    public static final Schema SCHEMA = new Schema(SCHEMA_NAME, FIELDS); 

    /**
     * Static fields initialize in textual order, so these lookups depend on FIELDS and SCHEMA
     * being declared above them; moving them earlier would read a null SCHEMA.
     */
    public static final int IDX_FIELD_SERVICE = SCHEMA.getFieldIndex("service");
    public static final int IDX_FIELD_RECORD_ID = SCHEMA.getFieldIndex("id");
    public static final int IDX_FIELD_TIME = SCHEMA.getFieldIndex("time");
    public static final int IDX_FIELD_USED_MEMORY = SCHEMA.getFieldIndex(USED_MEMORY_FIELD);
    public static final int IDX_FIELD_TOTAL_QUEUE_DEPTH = SCHEMA.getFieldIndex(TOTAL_QUEUE_DEPTH_FIELD);
    
    /**
     * Create a new empty tuple for the StreamBase Statistics schema.
     */
    public static Tuple createTuple() 
    {
        return SCHEMA.createTuple();
    }
    
    /**
     * Create a tuple with values for the StreamBase Statistics schema.
     */
    public static Tuple createTuple(
            String serviceName, long recordId, Timestamp sampleTime,
            long usedMemory, long totalQueueDepth) throws TupleException 
    {
        Tuple tuple = SCHEMA.createTuple();
        // Clears the new tuple so that only the values set below carry data.
        tuple.clear();
        
        tuple.setString(IDX_FIELD_SERVICE, serviceName);
        tuple.setLong(IDX_FIELD_RECORD_ID, recordId);
        tuple.setTimestamp(IDX_FIELD_TIME, sampleTime);
        tuple.setLong(IDX_FIELD_USED_MEMORY, usedMemory);
        tuple.setLong(IDX_FIELD_TOTAL_QUEUE_DEPTH, totalQueueDepth);
        
        return tuple;
    }
    
}
