/*
 * Defines the output schema of the trim port, two string fields holding a table name and a delete
 * predicate, and builds tuples of it for TableTrimmer.sendTrimTuple.
 */
package com.tibco.ep.sb.cluster.eventflow;

import com.streambase.sb.CompleteDataType;
import com.streambase.sb.Schema;
import com.streambase.sb.Tuple;
import com.streambase.sb.TupleException;

class TableTrimmerSchemaHelper {

	public static final String SCHEMA_NAME = "TableTrimmerOutputSchema";
	public static final String TABLE_NAME_FIELD = "TableName";
	public static final String PREDICATE_FIELD = "Predicate";

	private static final Schema.Field[] FIELDS = new Schema.Field[] {
			new Schema.Field(TABLE_NAME_FIELD, CompleteDataType.forString()),
			new Schema.Field(PREDICATE_FIELD, CompleteDataType.forString())
	};

	public static final Schema SCHEMA = new Schema(SCHEMA_NAME, FIELDS);

	/**
	 * Indexes come from the static SCHEMA but are applied to tuples of runtimeSchema, so the
	 * runtime output schema must keep this field order.
	 */
	public static final int IDX_FIELD_TABLE_NAME= SCHEMA.getFieldIndex(TABLE_NAME_FIELD);
	public static final int IDX_FIELD_PREDICATE = SCHEMA.getFieldIndex(PREDICATE_FIELD);

	public static Tuple createTuple(Schema runtimeSchema, String tableName, String predicate) throws TupleException {
		Tuple tuple = runtimeSchema.createTuple();
		tuple.setString(IDX_FIELD_TABLE_NAME, tableName);
		tuple.setString(IDX_FIELD_PREDICATE, predicate);
		return tuple;
	}
}
