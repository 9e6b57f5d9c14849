// Stand-in for the engine monitor: what the watched engine reported at one time.
package com.streambase.sb.monitor;

import com.streambase.sb.Timestamp;

import java.util.Iterator;
import java.util.List;

public class Snapshot {

    /**
     * The engine's system figures.
     */
    public static class SystemInfo {

        private final long m_usedMemory;

        SystemInfo(final long usedMemory) {
            m_usedMemory = usedMemory;
        }

        public long getUsedMemory() {
            return m_usedMemory;
        }
    }

    private final Timestamp m_timestamp;
    private final SystemInfo m_systemInfo;
    private final List<ModuleInfo> m_moduleInfos;

    public Snapshot(final Timestamp timestamp, final long usedMemory, final List<ModuleInfo> moduleInfos) {
        m_timestamp = timestamp;
        m_systemInfo = new SystemInfo(usedMemory);
        m_moduleInfos = moduleInfos;
    }

    public Timestamp getTimestamp() {
        return m_timestamp;
    }

    public SystemInfo getSystemInfo() {
        return m_systemInfo;
    }

    public Iterator<ModuleInfo> moduleInfos() {
        return m_moduleInfos.iterator();
    }
}
