/*
 * Defines the six-field schema for the schema discovery operator's port 0 and builds its tuples:
 * four strings naming the service, address and table, an action string in tableCommand, and the
 * StatCommand serialized into a blob. Field indexes are looked up once from SCHEMA when the class
 * loads, so createTuple sets fields by position. The schema passed to createTuple must therefore
 * keep SCHEMA's field order, as the operator's output schema does.
 */
package com.tibco.ep.sb.cluster.eventflow;

import com.streambase.sb.ByteArrayView;
import com.streambase.sb.CompleteDataType;
import com.streambase.sb.Schema;
import com.streambase.sb.Tuple;
import com.streambase.sb.TupleException;

import java.io.IOException;

/**
 * Schema helper for the SchemaDiscovery operator's output port schema.
 *
 */
class SchemaDiscoverySchemaHelper
{
	public static final String SCHEMA_NAME = "StatisticSchema";

	// Field names
	public static final String SERVICE_NAME = "serviceName";
	public static final String SERVICE_TYPE = "serviceType";
	public static final String SERVICE_ADDRESS = "serviceAddress";
	public static final String TABLE_NAME = "tableName";
	/**
	 * Carries the action chosen by SchemaDiscovery, such as "ADD_STATISTIC" or "REMOVE_SERVICE",
	 * rather than a table command text.
	 */
	public static final String TABLE_COMMAND = "tableCommand";
	public static final String STAT_COMMAND = "statCommandBlob";


	// Fields in the output tuple
	private static final Schema.Field[] FIELDS =
			{
					new Schema.Field(SERVICE_NAME, CompleteDataType.forString()),
					new Schema.Field(SERVICE_TYPE, CompleteDataType.forString()),
					new Schema.Field(SERVICE_ADDRESS, CompleteDataType.forString()),
					new Schema.Field(TABLE_NAME, CompleteDataType.forString()),
					new Schema.Field(TABLE_COMMAND, CompleteDataType.forString()),
					new Schema.Field(STAT_COMMAND, CompleteDataType.forBlob())
			};

	public static final Schema SCHEMA = new Schema(SCHEMA_NAME, FIELDS);
	
	/*
	 * Indexes for the fields in the output schema's tuples.
	 */
	public static final int IDX_FIELD_SERVICE_NAME = SCHEMA.getFieldIndex(SERVICE_NAME);
	/**
	 * The indexes follow the FIELDS order, so serviceName is 0 and statCommandBlob is 5.
	 */
	public static final int IDX_FIELD_SERVICE_TYPE = SCHEMA.getFieldIndex(SERVICE_TYPE);
	public static final int IDX_FIELD_SERVICE_ADDRESS = SCHEMA.getFieldIndex(SERVICE_ADDRESS);
	public static final int IDX_FIELD_TABLE_NAME = SCHEMA.getFieldIndex(TABLE_NAME);
	public static final int IDX_FIELD_TABLE_COMMAND = SCHEMA.getFieldIndex(TABLE_COMMAND);
	public static final int IDX_FIELD_STAT_COMMAND = SCHEMA.getFieldIndex(STAT_COMMAND);


	public static Tuple createTuple(
			Schema a_schema,
			String a_serviceName,
			String a_serviceType,
			String a_serviceAddress,
			String a_tableName,
			String a_tableCommand,
			StatCommand a_statCommand
			) throws TupleException, IOException
	{
		Tuple t = a_schema.createTuple();


		t.setString(IDX_FIELD_SERVICE_NAME, a_serviceName);
		t.setString(IDX_FIELD_SERVICE_TYPE, a_serviceType);
		t.setString(IDX_FIELD_SERVICE_ADDRESS, a_serviceAddress);
		t.setString(IDX_FIELD_TABLE_NAME, a_tableName);
		t.setString(IDX_FIELD_TABLE_COMMAND, a_tableCommand);
		// Removal tuples pass an empty StatCommand, so this blob is filled for every tuple; an
		// IOException from serialize() goes to the caller.
		t.setBlobBuffer(IDX_FIELD_STAT_COMMAND, ByteArrayView.makeCopiedView(a_statCommand.serialize()));

		return t;
	}

}
