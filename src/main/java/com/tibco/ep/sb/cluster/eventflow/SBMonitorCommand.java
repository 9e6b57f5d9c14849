package com.tibco.ep.sb.cluster.eventflow;

import com.streambase.sb.ByteArrayView;
import com.streambase.sb.StreamBaseException;

/**
 * The command that collects StreamBase monitor statistics from an eventflow or liveview service.
 */
class SBMonitorCommand extends StatCommand
{
	private static final long serialVersionUID = 1L;

	SBMonitorCommand(final String userName, final String password, final long rowAgeLimitSeconds, final long rowCheckIntervalSeconds)
	{
		super(userName, password, rowAgeLimitSeconds, rowCheckIntervalSeconds);
	}

	static SBMonitorCommand deserialize(final ByteArrayView blob) throws StreamBaseException
	{
		return (SBMonitorCommand) StatCommand.deserialize(blob);
	}
}
