package com.tibco.ep.sb.cluster.eventflow;

import com.streambase.sb.DataType;
import com.tibco.ep.dtm.management.ColumnType;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The main command class which defines distributed nodes to monitor
 */
class NodeCommand extends StatCommand implements Serializable 
{
	private static final long serialVersionUID = 1L;
	String adminCommand;  // the REST Admin API command string
	String adminTarget;  // the REST Admin API target string
	long collectionIntervalMilliseconds;  // the collection Interval to use in this command

	// any additional REST Admin API parameters otherwise specified as an extension to the schema
	final HashMap<String, String> parameters = new HashMap<String, String>();
	
	/**
	 * Prefix for derived table names. Example: command "display", target "statistics" gives
	 * "t_display_statistics".
	 */
	static final String TABLE_NAME_PREFIX = "t_";
	
	/**
	 * Create a command with the given credentials and row age settings
	 */
	NodeCommand(final String user, final String password, final long ageLimit, final long checkInterval)
	{
		super(user, password, ageLimit, checkInterval);
	}

	/**
	 * Create a command without credentials or row age settings
	 */
	private NodeCommand()
	{
		super(null, null, 0, 0); 
	}
	
	/**
	 * this determines the correct StreamBase datatype based on
	 * the management column type
	 */
	static DataType columnTypeToDataType(ColumnType dt) 
	{
		DataType result;
		switch (dt) 
		{
		case BOOLEAN:
			result = DataType.BOOL;
			break;
		case INT:
			result = DataType.INT;
			break;
		case LONG:
			result = DataType.LONG;
			break;
		case DOUBLE:
			result = DataType.DOUBLE;
			break;
		case TIMESTAMP:
			result = DataType.TIMESTAMP;
			break;
		case STRING:
		// Any column type not listed above, including STRING, maps to STRING.
		default:
			result = DataType.STRING;
		}
		return result;
	}

	// override the string command to make it prettier
	@Override 
	public String toString()
	{
		StringBuilder sb = new StringBuilder(adminCommand + " " + adminTarget);
		for (Map.Entry<String, String> entry : parameters.entrySet()) 
		{
			sb.append(" ");
			sb.append(entry.getKey());
			sb.append(" ");
			sb.append(entry.getValue());
		}
		sb.append(", table ").append(tableName);
		return sb.toString();
	}

	/**
	 * accessor methods for parameters
	 */
	void addParameter(final String name, final String value) 
	{
		// A repeated name replaces the earlier value. The toString() order follows the HashMap,
		// not insertion order.
		parameters.put(name, value);
	}
	
	String getParameter(final String name) 
	{
		return parameters.get(name);
	}

	boolean isStatisticsTarget()
	{
		// adminTarget must be set first; the private constructor leaves it null and this call
		// would then throw.
		return adminTarget.equals("statistics");
	}
	
	/**
	 * static method to convert admin command info into a default table name
	 */
	static String convertToTableName(String command, final String target) 
	{
		String result = command + " " + target;
		//
		// massage the string according to StreamBase naming convention, 
		// removing and replacing invalid chars
		// 
		result = result.replaceAll("%", "Percent");
		result = result.replaceAll("[^a-zA-Z0-9_:]", "_");
		result = TABLE_NAME_PREFIX + result;
        // Runs after the prefix is added, so an input that starts with "_" merges into the prefix:
        // "_x" gives "t_x".
        result = result.replaceAll("[_]+", "_"); // convert multiple underscores into a single underscore
        return result;
	}	
}
