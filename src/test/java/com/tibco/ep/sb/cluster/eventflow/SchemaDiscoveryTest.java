/*
 * Checks SchemaDiscovery. An added node yields an ADD_STATISTIC tuple whose serialized NodeCommand
 * has the discovered column schema. A node that does not exist, or that does not know the command,
 * yields error or waiting statuses and no discovery at all.
 */
package com.tibco.ep.sb.cluster.eventflow;

import static com.tibco.ep.sb.cluster.eventflow.ClusterMonitorExample.command;
import static com.tibco.ep.sb.cluster.eventflow.Pipeline.output;
import static com.tibco.ep.sb.cluster.eventflow.Pipeline.status;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SchemaDiscoveryTest {

	@Test
	void anAddedNodeYieldsTheSchemaOfItsColumns() throws Exception {
		// No table name is given, and the discovered tuple is awaited under the name
		// t_display_statistics.
		try (Pipeline pipeline = new Pipeline(60, 5, command("display", "statistics", "memory", null, 1))) {
			pipeline.feed("ADDED", "node", "A.X", "");
			final Pipeline.Sent added = pipeline.await(output("SchemaDiscovery", "tableName", "t_display_statistics"), 10);

			assertEquals("ADD_STATISTIC", added.get("tableCommand"));
			// The blob holds the serialized command. Its schema starts with service, id and time
			// and adds one typed c_ column for each memory statistic.
			final NodeCommand command = (NodeCommand) StatCommand.deserialize(
					added.tuple().getBlobBuffer(SchemaDiscoverySchemaHelper.IDX_FIELD_STAT_COMMAND));
			assertEquals("(service string, id long, time timestamp, c_Total long, c_Available long, c_Used_Percent double)",
					command.schema.toHumanString());
			assertEquals("memory", command.getParameter("statistics"));
		}
	}

	@Test
	void aNodeThatNeverAnswersOrDoesNotKnowTheCommandGivesAnError() throws Exception {
		try (Pipeline pipeline = new Pipeline(60, 5, command("display", "statistics", "disk", "NodeDisk", 1))) {
			pipeline.feed("ADDED", "node", "nodot", "");
			pipeline.feed("ADDED", "node", "A.X", "");

			// For status tuples, the table field describes the command and its table, not just a
			// table name.
			pipeline.await(status("SchemaDiscovery", "display statistics statistics disk, table NodeDisk", "SCHEMA_DISCOVERY",
					"ERROR: unknown command on node A.X"), 10);
			final Pipeline.Sent waited = pipeline.await(status("SchemaDiscovery",
					"display statistics statistics disk, table NodeDisk", "WAIT_FOR_NODE", "no such node"), 10);
			// Only the node that does not exist waits for its node, and no SCHEMA_DISCOVERY status
			// appears for it.
			assertEquals("nodot", waited.get("serviceName"));
			assertTrue(pipeline.all(sent -> sent.get("serviceName").equals("nodot") && sent.port() == 1
					&& sent.get("action").equals("SCHEMA_DISCOVERY")).isEmpty(), "no command runs on nodot");
			assertTrue(pipeline.all(sent -> sent.operator().equals("SchemaDiscovery") && sent.port() == 0).isEmpty(),
					"nothing is discovered");
		}
	}
}
