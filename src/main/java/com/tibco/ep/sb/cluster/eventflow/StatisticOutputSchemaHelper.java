package com.tibco.ep.sb.cluster.eventflow;

import com.streambase.sb.CompleteDataType;
import com.streambase.sb.Schema;
import com.streambase.sb.Tuple;
import com.streambase.sb.TupleException;
import com.streambase.sb.TupleJSONUtil;

/**
 * Schema helper for the statistic output schema.
 *
 */
class StatisticOutputSchemaHelper
{
	public static final String SCHEMA_NAME = "StatisticOutputSchema";

	// Field names
	public static final String STATISTIC = "statistic";
	public static final String JSON_DATA = "jsonData";

	// Fields in the output tuple
	private static final Schema.Field[] FIELDS =
			{
					new Schema.Field(STATISTIC, CompleteDataType.forString()),
					new Schema.Field(JSON_DATA, CompleteDataType.forString())
			};

	/**
	 * Index constants must follow SCHEMA because static fields initialize in textual order.
	 */
	public static final Schema SCHEMA = new Schema(SCHEMA_NAME, FIELDS);
	
	/*
	 * Indexes for the fields in the output schema's tuples.
	 */
	public static final int IDX_FIELD_STATISTIC = SCHEMA.getFieldIndex(STATISTIC);
	public static final int IDX_FIELD_JSON_DATA = SCHEMA.getFieldIndex(JSON_DATA);

	/**
	 * Create an output statistic tuple.
	 */
	public static Tuple createTuple(
			Schema a_schema,
			String a_statistic,
			Tuple a_statisticTuple) throws TupleException
	{
		Tuple t = a_schema.createTuple();

		// Insert values into the tuple
		t.setString(IDX_FIELD_STATISTIC, a_statistic);
		// The statistic tuple is carried as a JSON string, so this schema stays fixed whatever
		// schema discovery produced.
		t.setString(IDX_FIELD_JSON_DATA, TupleJSONUtil.toJSONListString(a_statisticTuple));

		return t;
	}

}
