/*
 * Checks SBStats. A monitor snapshot becomes one StreamBaseInfo row, an SBStatsTask started again
 * straight after a stop runs a single sending thread, and an eventflow address that cannot be
 * parsed ends in connection errors and no rows.
 */
package com.tibco.ep.sb.cluster.eventflow;

import static com.tibco.ep.sb.cluster.eventflow.Pipeline.output;
import static com.tibco.ep.sb.cluster.eventflow.Pipeline.status;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.streambase.sb.Timestamp;
import com.streambase.sb.monitor.ModuleInfo;
import com.streambase.sb.monitor.Snapshot;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;

class SBStatsTest {

	@Test
	void aSnapshotGivesOneRowWithItsMemoryAndTheSumOfTheQueues() throws Exception {
		try (Pipeline pipeline = new Pipeline(60, 5)) {
			final Timestamp time = new Timestamp(1_700_000_000_000L);
			((SBStats) pipeline.m_operators.get(3)).sendStats("E.X", new Snapshot(time, 4096, List.of(
					new ModuleInfo(List.of(new ModuleInfo.QueueInfo(3), new ModuleInfo.QueueInfo(5))),
					new ModuleInfo(List.of(new ModuleInfo.QueueInfo(7))))));

			// sendStats is called directly on SBStats at index 3 with two modules, one with queues
			// 3 and 5 and one with queue 7. The single row carries the service, id 1, the snapshot
			// time, the memory 4096 and the queue total 3+5+7=15.
			final List<Pipeline.Sent> rows = pipeline.all(output("SBStats", "statistic", "StreamBaseInfo"));
			assertEquals(1, rows.size());
			assertEquals("[\"E.X\",1,\"" + time + "\",4096,15]", rows.get(0).get("jsonData"));
		}
	}

	@Test
	void aTaskStartedAgainRightAfterItsStopRunsOneMonitor() throws Exception {
		// A concurrent set, because the callback adds from the task's thread while the test thread
		// reads and clears it.
		final Set<Thread> senders = ConcurrentHashMap.newKeySet();
		final SBStatsTask task = new SBStatsTask(new SBStatsTask.CallBackHandler() {
			@Override
			public void sendStatusTuple(final String serviceName, final String tableName, final String action,
					final String message) {
			}

			@Override
			public void dataCollectionError(final String serviceName, final String error) {
			}

			@Override
			public void sendStats(final String serviceName, final Snapshot monSnap) {
				senders.add(Thread.currentThread());
			}
		}, "E.X", "sb://localhost:10000");
		final SBMonitorCommand command = SBMonitorCommandFactory.createSBMonitorCommand("", "", 60, 5);
		task.start(command);
		while (senders.isEmpty()) {
			Thread.sleep(50);
		}
		// Stops and starts at once, then clears the set. Exactly one thread may send during the
		// next 2.5 s, so the stopped monitor must not keep running beside the new one.
		task.stop();
		task.start(command);
		senders.clear();
		Thread.sleep(2500);
		task.stop();
		assertEquals(1, senders.size());
	}

	@Test
	void anAddressThatCannotBeParsedEndsInAConnectionError() throws Exception {
		try (Pipeline pipeline = new Pipeline(60, 5)) {
			// The port in this address is the word port, not a number.
			pipeline.feed("ADDED", "eventflow", "bad.X", "sb://localhost:port");

			// The CONNECT error carries an empty table name. A DATA_COLLECTION error must follow,
			// and SBStats must send nothing on port 0.
			pipeline.await(status("SBStats", "", "CONNECT", "ERROR to sb://localhost:port"), 5);
			pipeline.await(status("SBStats", "", "DATA_COLLECTION", "ERROR: connection failed: "), 10);
			assertTrue(pipeline.all(sent -> sent.operator().equals("SBStats") && sent.port() == 0).isEmpty());
		}
	}
}
