// Stand-in for the cluster monitor configuration type: a user name and password.
package com.tibco.ep.streambase.configuration.clustermonitor;

public class AuthenticationCredentials {

    public String userName;
    public String password;
}
