// Stand-in for the table server's client utilities: this machine's host name.
package com.streambase.liveview.client.internal;

import java.net.InetAddress;
import java.net.UnknownHostException;

public final class Util {

    private Util() {
    }

    public static String getHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (final UnknownHostException e) {
            return "localhost";
        }
    }
}
