/*
 * Defines a status schema of five string fields, resolves each field's index from it once at class
 * load, and builds status tuples from those indexes. createTuple makes the tuple from the caller's
 * runtime schema but writes by the indexes taken from SCHEMA. The runtime schema must therefore
 * list the fields in the same order as FIELDS. TableCreate meets this by passing the schema of its
 * status output port, which its typecheck sets to this SCHEMA.
 */
package com.tibco.ep.sb.cluster.eventflow;

import com.streambase.sb.CompleteDataType;
import com.streambase.sb.Schema;
import com.streambase.sb.Tuple;
import com.streambase.sb.TupleException;

/**
 *
 * Schema for StatusSchema.
 * <p>
 * Holds the field names and indexes of the status schema.
 *
 */
class StatusSchemaHelper {

	/**
	 * Name of the schema and names for fields in StatusSchema.
	 */
	public static final String SCHEMA_NAME = "StatusSchema";

	public static final String SERVICE_NAME = "serviceName";

	public static final String SERVICE_TYPE = "serviceType";

	public static final String TABLE_NAME = "tableName";

	public static final String ACTION = "action";

	public static final String MESSAGE = "message";

    /**
     * The order of this array fixes the positions that getFieldIndex reports below.
     */
    private static final Schema.Field[] FIELDS = {
        new Schema.Field(SERVICE_NAME, CompleteDataType.forString()),
        new Schema.Field(SERVICE_TYPE, CompleteDataType.forString()),
        new Schema.Field(TABLE_NAME, CompleteDataType.forString()),
        new Schema.Field(ACTION, CompleteDataType.forString()),
        new Schema.Field(MESSAGE, CompleteDataType.forString()),
    };

    /**
     * Static initializers run in textual order, so FIELDS, then SCHEMA, then the index constants
     * must stay in this sequence; reordering them is an illegal forward reference.
     */
    public static final Schema SCHEMA = new Schema(SCHEMA_NAME, FIELDS);
    
    /**
     * Indexes for the fields in StatusSchema.
     */
    public static final int IDX_FIELD_SERVICE_NAME = SCHEMA.getFieldIndex(SERVICE_NAME);
    public static final int IDX_FIELD_SERVICE_TYPE = SCHEMA.getFieldIndex(SERVICE_TYPE);
    public static final int IDX_FIELD_TABLE_NAME   = SCHEMA.getFieldIndex(TABLE_NAME);
    public static final int IDX_FIELD_ACTION       = SCHEMA.getFieldIndex(ACTION);
    public static final int IDX_FIELD_MESSAGE      = SCHEMA.getFieldIndex(MESSAGE);

    public static Tuple createTuple(
    		Schema runtimeSchema, 
    		String serviceName,
    		String serviceType,
    		String tableName, 
    		String action, 
    		String message) throws TupleException {
        // Positions are checked only against SCHEMA, never against runtimeSchema.
        Tuple tuple = runtimeSchema.createTuple();
        tuple.setString(IDX_FIELD_SERVICE_NAME, serviceName);
        tuple.setString(IDX_FIELD_SERVICE_TYPE, serviceType);
        tuple.setString(IDX_FIELD_TABLE_NAME, tableName);
        tuple.setString(IDX_FIELD_ACTION, action);
        tuple.setString(IDX_FIELD_MESSAGE, message);
        return tuple;
    }
    
} // StatusSchemaHelper
