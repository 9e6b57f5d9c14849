// Stand-in for the cluster monitor configuration type.
package com.tibco.ep.streambase.configuration.clustermonitor;

import com.kabira.platform.switchconfig.Config;

public class ClusterMonitor extends Config {

    public AuthenticationCredentials administrationAuthentication;
    public AuthenticationCredentials eventFlowAuthentication;
    public Command[] commands = new Command[0];
    public int rowAgeLimitSeconds;
    public int rowCheckIntervalSeconds;
}
