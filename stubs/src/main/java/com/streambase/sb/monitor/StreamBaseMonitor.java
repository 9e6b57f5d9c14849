// Stand-in for the engine monitor. The watched engine is this process: once a second each listener
// gets a snapshot of this process's used heap, with no modules, until terminate().
package com.streambase.sb.monitor;

import com.streambase.sb.StreamBaseException;
import com.streambase.sb.Timestamp;
import com.streambase.sb.client.StreamBaseURI;
import com.streambase.sb.util.Util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StreamBaseMonitor {

    private final List<MonitorListener> m_listeners = new CopyOnWriteArrayList<>();
    private volatile boolean m_terminated;

    public StreamBaseMonitor(final StreamBaseURI uri) throws StreamBaseException {
        try {
            InetAddress.getByName(uri.getHost());
        } catch (final UnknownHostException e) {
            throw new StreamBaseException("cannot connect to " + uri + ": unknown host " + uri.getHost());
        }
    }

    public void enableOperatorDetail(final boolean enable) {
        // Snapshots hold no operators.
    }

    public void addMonitorListener(final MonitorListener listener) {
        m_listeners.add(listener);
    }

    public void run() throws StreamBaseException {
        while (!m_terminated) {
            Util.sleep(1000);
            final Runtime runtime = Runtime.getRuntime();
            final Snapshot snapshot = new Snapshot(Timestamp.now(), runtime.totalMemory() - runtime.freeMemory(), List.of());
            for (final MonitorListener listener : m_listeners) {
                if (!m_terminated) {
                    listener.snapshotReceived(snapshot);
                }
            }
        }
    }

    public void terminate() {
        m_terminated = true;
    }
}
