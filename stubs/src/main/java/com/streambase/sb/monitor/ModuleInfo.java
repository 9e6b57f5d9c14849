// Stand-in for the engine monitor: one module of an engine and its queues.
package com.streambase.sb.monitor;

import java.util.List;

public class ModuleInfo {

    /**
     * One queue of a module.
     */
    public static class QueueInfo {

        private final long m_currentQueueLength;

        public QueueInfo(final long currentQueueLength) {
            m_currentQueueLength = currentQueueLength;
        }

        public long getCurrentQueueLength() {
            return m_currentQueueLength;
        }
    }

    private final List<QueueInfo> m_queues;

    public ModuleInfo(final List<QueueInfo> queues) {
        m_queues = queues;
    }

    public List<QueueInfo> queues() {
        return m_queues;
    }
}
