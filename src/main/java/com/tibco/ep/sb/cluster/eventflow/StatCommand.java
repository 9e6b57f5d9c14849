package com.tibco.ep.sb.cluster.eventflow;

import com.streambase.sb.ByteArrayView;
import com.streambase.sb.Schema;
import com.streambase.sb.StreamBaseException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A statistic command: the credentials and row age settings of a statistic, with its table name
 * and schema. It travels between the operators serialized in the statCommandBlob field.
 */
class StatCommand implements Serializable
{
	private static final long serialVersionUID = 1L;
	final String userName;  // the user name for connecting to the service
	final String password;  // the password for connecting to the service
	final long rowAgeLimitSeconds;  // rows older than this are trimmed from the table
	final long rowCheckIntervalSeconds;  // the time between trims of the table
	String tableName;  // the table the statistic is kept in
	Schema schema;  // the schema of the statistic's rows

	StatCommand(final String userName, final String password, final long rowAgeLimitSeconds, final long rowCheckIntervalSeconds)
	{
		this.userName = userName;
		this.password = password;
		this.rowAgeLimitSeconds = rowAgeLimitSeconds;
		this.rowCheckIntervalSeconds = rowCheckIntervalSeconds;
	}

	/**
	 * serialize this command, of whichever class, for a blob field
	 */
	byte[] serialize() throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes))
		{
			out.writeObject(this);
		}
		return bytes.toByteArray();
	}

	/**
	 * the command that was serialized in the blob, of its own class
	 */
	static StatCommand deserialize(final ByteArrayView blob) throws StreamBaseException
	{
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(blob.copyBytes())))
		{
			return (StatCommand) in.readObject();
		}
		catch (IOException | ClassNotFoundException e)
		{
			throw new StreamBaseException("cannot deserialize statistic command: " + e, e);
		}
	}
}
