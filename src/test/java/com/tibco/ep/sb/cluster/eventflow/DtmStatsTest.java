/*
 * Checks DtmStats. Collection on a node produces statistic rows, removing the node stops every one
 * of its collections, and a failing collection reports an error status and no later STOPPED
 * status. Each test either feeds service events into SchemaDiscovery or hands a command straight
 * to DtmStats, then polls the tuples that Pipeline records.
 */
package com.tibco.ep.sb.cluster.eventflow;

import static com.tibco.ep.sb.cluster.eventflow.ClusterMonitorExample.command;
import static com.tibco.ep.sb.cluster.eventflow.Pipeline.output;
import static com.tibco.ep.sb.cluster.eventflow.Pipeline.status;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.streambase.sb.DataType;
import com.streambase.sb.Schema;

import java.util.List;

import org.junit.jupiter.api.Test;

class DtmStatsTest {

	@Test
	void eachRowOfEachRunIsSentAsAStatistic() throws Exception {
		try (Pipeline pipeline = new Pipeline(60, 5, command("display", "statistics", "cpu", "NodeCpu", 1))) {
			pipeline.feed("ADDED", "node", "A.X", "");
			final int processors = Runtime.getRuntime().availableProcessors();
			// Waits for at least two rows per processor; on a machine with 8 processors this needs
			// 16 NodeCpu rows within 15 s.
			pipeline.await(sent -> pipeline.all(output("DtmStats", "statistic", "NodeCpu")).size() >= 2 * processors, 15);

			long lastId = 0;
			for (final Pipeline.Sent sent : pipeline.all(output("DtmStats", "statistic", "NodeCpu"))) {
				// Strips brackets and quotes from the JSON array and splits it on commas. Each row
				// must then give eight values: the service name first and an id second, with the
				// id higher than in the previous row.
				final String[] values = sent.get("jsonData").replaceAll("[\\[\\]\"]", "").split(",");
				assertEquals(8, values.length, sent.get("jsonData"));
				assertEquals("A.X", values[0]);
				assertTrue(Long.parseLong(values[1]) > lastId, "ids rise");
				lastId = Long.parseLong(values[1]);
				// The fourth value must name a cpu, such as cpu0, and the fifth must be only
				// digits.
				assertTrue(values[3].matches("cpu\\d+") && values[4].matches("\\d+"), sent.get("jsonData"));
			}
		}
	}

	@Test
	void aRemovedNodeStopsBeingCollected() throws Exception {
		try (Pipeline pipeline = new Pipeline(60, 5, command("display", "statistics", "memory", "NodeMemory", 1),
				command("display", "statistics", "cpu", "NodeCpu", 1))) {
			pipeline.feed("ADDED", "node", "B.X", "");
			pipeline.await(output("DtmStats", "statistic", "NodeMemory"), 10);
			pipeline.await(status("DtmStats", "NodeCpu", "DATA_COLLECTION", "STARTED"), 10);

			pipeline.feed("REMOVED", "node", "B.X", "");
			pipeline.await(status("DtmStats", "NodeMemory", "DATA_COLLECTION", "STOPPED"), 5);
			pipeline.await(status("DtmStats", "NodeCpu", "DATA_COLLECTION", "STOPPED"), 5);
			// Both commands collect every second, so the 1.5 s pauses each cover more than one
			// interval. The port 0 count taken after the first pause must equal the count after
			// the second, which shows no row arrives after the STOPPED statuses.
			Thread.sleep(1500);
			final int collected = pipeline.all(sent -> sent.operator().equals("DtmStats") && sent.port() == 0).size();
			Thread.sleep(1500);
			assertEquals(collected, pipeline.all(sent -> sent.operator().equals("DtmStats") && sent.port() == 0).size());
		}
	}

	@Test
	void aFailingCollectionEndsWithAnErrorAndNoStop() throws Exception {
		try (Pipeline pipeline = new Pipeline(60, 5)) {
			// The command goes straight to DtmStats at index 2 and skips discovery, so its
			// parameter and schema are set here by hand.
			final NodeCommand command = NodeCommandFactory.createNodeCommand("display", "statistics", "NodeDisk", 1000);
			command.addParameter("statistics", "disk");
			command.schema = new Schema("", List.of(Schema.createField(DataType.STRING, "service"),
					Schema.createField(DataType.LONG, "id"), Schema.createField(DataType.TIMESTAMP, "time")));
			pipeline.m_operators.get(2).processTuple(0, SchemaDiscoverySchemaHelper.createTuple(
					SchemaDiscoverySchemaHelper.SCHEMA, "A.X", "node", "", "NodeDisk", "ADD_STATISTIC", command));

			// status() matches the message as a prefix, so this awaits an error that starts with
			// the unknown-command text for A.X.
			pipeline.await(status("DtmStats", "NodeDisk", "DATA_COLLECTION",
					"ERROR: unknown command on node A.X: enable statistics statistics=disk"), 10);
			// Shutting DtmStats down after the error must not add a STOPPED status for NodeDisk.
			pipeline.m_operators.get(2).shutdown();
			assertTrue(pipeline.all(status("DtmStats", "NodeDisk", "DATA_COLLECTION", "STOPPED")).isEmpty());
		}
	}
}
