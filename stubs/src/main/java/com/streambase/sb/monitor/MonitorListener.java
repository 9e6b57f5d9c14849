// Stand-in for the engine monitor: receives each snapshot.
package com.streambase.sb.monitor;

public interface MonitorListener {
    void snapshotReceived(Snapshot snapshot);
}
