package com.tibco.ep.sb.cluster.eventflow;

/**
 * Provide a separate NodeCommand Factory for create NodeCommands
 */
class NodeCommandFactory {

    /**
     * Create a NodeCommand for Management API query
     *  
     * @param adminCommand The type of Management API command to derive a TableName from
     * @param adminTarget The target of the Management API command
     * @param tableName The stream name over which statistics records are sent downstream in fully 
     *            qualified namespace
     * @param collectionIntervalMilliseconds (in Millis) The amount of time between each query
     */
    static NodeCommand createNodeCommand(
            final String adminCommand, final String adminTarget, final String tableName, 
            final long collectionIntervalMilliseconds)
    {
        // Empty credentials and zero row age limit and check interval, passed as the user,
        // password, ageLimit and checkInterval of the command.
        final NodeCommand sc = new NodeCommand("", "", 0, 0);
        initializeNodeCommand(sc, adminCommand, adminTarget, tableName, collectionIntervalMilliseconds);
        return sc;
    }

    /**
     * Create a NodeCommand for Management API query
     *  
     * @param adminCommand The type of Management API command to derive a TableName from
     * @param adminTarget The target of the Management API command
     * @param userName The user name to use for connecting to StreamBase Node
     * @param password The password to use for connecting to StreamBase Node
     * @param tableName The stream name over which statistics records are sent downstream in fully 
     *            qualified namespace
     * @param collectionIntervalMilliseconds (in Millis) The amount of time between each query
     * @param rowAgeLimitSeconds (in Seconds) The numbers of seconds since the commit of
     *            this row as seen by the Event Flow infrastructure
     * @param rowCheckIntervalSeconds (in Seconds) The amount of time between checks for
     *            applying the rowAgeLimit
     */
    static NodeCommand createNodeCommand(
            final String adminCommand, final String adminTarget, final String userName, 
            final String password, final String tableName, final long collectionIntervalMilliseconds, 
            long rowAgeLimitSeconds, long rowCheckIntervalSeconds)
    {
        // The row age arguments keep the seconds unit named here; no conversion is applied.
        final NodeCommand sc = new NodeCommand(userName, password, rowAgeLimitSeconds, rowCheckIntervalSeconds);
        initializeNodeCommand(sc, adminCommand, adminTarget, tableName, collectionIntervalMilliseconds);
        return sc;
    }
    
    /**
     * Configure a NodeCommand for query through the REST Management API
     * 
     * @param nodeCommand The NodeCommand to configure
     * @param adminCommand The type of Management API command to derive a TableName from
     * @param adminTarget The target of the Management API command
     * @param tableName The stream name by which statistics records are sent downstream 
     * @param collectionIntervalMilliseconds (in Millis) The amount of time between each query
     */
    private static void initializeNodeCommand(
    		final NodeCommand nodeCommand, final String adminCommand, final String adminTarget, 
    		final String tableName, final long collectionIntervalMilliseconds)
    {
        // Values are stored without validation. A null adminTarget makes isStatisticsTarget()
        // throw later.
        nodeCommand.adminCommand = adminCommand;
        nodeCommand.adminTarget = adminTarget;
        nodeCommand.collectionIntervalMilliseconds = collectionIntervalMilliseconds;
        // A null or empty tableName falls back to a name derived from command and target, e.g.
        // "display" and "statistics" give "t_display_statistics". An explicit name is used exactly
        // as given, with no prefix or character replacement.
        if (tableName != null && !tableName.isEmpty())
        {
        	nodeCommand.tableName = tableName;
        }
        else
        {
        	nodeCommand.tableName = NodeCommand.convertToTableName(adminCommand, adminTarget);
        }
    }

}
