// Stand-in for the cluster monitor configuration type: one admin command to collect statistics.
package com.tibco.ep.streambase.configuration.clustermonitor;

import com.tibco.ep.dtm.configuration.hocon.parser.Map;

public class Command {

    public String commandName;
    public String targetName;
    public Map<String> parameters;
    public String tableName;
    public int collectionIntervalSeconds;
}
