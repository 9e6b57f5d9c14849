package com.tibco.ep.sb.cluster.eventflow;

/**
 * Implements the StreamBase Monitor command factory.
 */
class SBMonitorCommandFactory {

    /**
     * Create a SBMonitorCommand
     * 
     * @param userName User name for StreamBase connection
     * @param password For StreamBase connection
     * @param rowAgeLimitSeconds (in Seconds) The numbers of seconds since the commit of
     *            this row as seen by the Event Flow infrastructure
     * @param rowCheckIntervalSeconds (in Seconds) The amount of time between checks for
     *            applying the rowAgeLimit
     * @return New StreamBase Monitor Command with initialized schema and table name
     */
    static SBMonitorCommand createSBMonitorCommand(final String userName, final String password,
            long rowAgeLimitSeconds, long rowCheckIntervalSeconds) 
    {
        final SBMonitorCommand sc = new SBMonitorCommand(userName, password, 
                rowAgeLimitSeconds, rowCheckIntervalSeconds);
       
        // The schema and table name are fixed for every monitor command. SBStats.sendStats emits
        // under the same "StreamBaseInfo" name, so both must change together.
        sc.schema = SBStatsSchemaHelper.SCHEMA;
        sc.tableName = "StreamBaseInfo";
        
        return sc;
    }
}
