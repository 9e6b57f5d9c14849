/*
 * Checks TableCreate. Two services that share one command create and start their table only once,
 * and each command is handed on only after the table has started. A schema with no id field makes
 * creation fail for every waiting command, and a later command with an id still creates the table.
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
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;

class TableCreateTest {

	@Test
	void aTableIsCreatedAndStartedOnceAndEachCommandHandedOn() throws Exception {
		// Nodes C.X and D.X share this command, so both discoveries target the table CreatedOnce.
		try (Pipeline pipeline = new Pipeline(60, 5, command("display", "statistics", "memory", "CreatedOnce", 1))) {
			pipeline.feed("ADDED", "node", "C.X", "");
			pipeline.await(output("TableCreate", "serviceName", "C.X"), 10);
			pipeline.feed("ADDED", "node", "D.X", "");
			pipeline.await(output("TableCreate", "serviceName", "D.X"), 10);
			pipeline.await(status("DtmStats", "CreatedOnce", "DATA_COLLECTION", "STARTED"), 5);

			// Each action's STARTED and COMPLETE status must appear exactly once, although two
			// services were added.
			for (final String action : List.of("CONNECT", "TABLE_CREATE", "TABLE_START", "WAIT_FOR_TABLE_CREATE")) {
				for (final String message : List.of("STARTED", "COMPLETE")) {
					assertEquals(1, pipeline.all(status("TableCreate", "CreatedOnce", action, message)).size(),
							action + " " + message);
				}
			}
			final List<Pipeline.Sent> handedOn = pipeline.all(output("TableCreate", "tableName", "CreatedOnce"));
			assertEquals(List.of("ADD_STATISTIC", "ADD_STATISTIC"), List.of(handedOn.get(0).get("tableCommand"),
					handedOn.get(1).get("tableCommand")));
			// The first handed-on command comes after TABLE_START COMPLETE in the record, so
			// commands go downstream only once the table has started.
			assertTrue(pipeline.m_sent.indexOf(handedOn.get(0)) > pipeline.m_sent.indexOf(
					pipeline.all(status("TableCreate", "CreatedOnce", "TABLE_START", "COMPLETE")).get(0)));

			pipeline.feed("REMOVED", "node", "C.X", "");
			// Checked without polling, right after the feed returns: removing C.X sends exactly
			// one REMOVE_SERVICE.
			assertEquals(1, pipeline.all(output("TableCreate", "tableCommand", "REMOVE_SERVICE")).size());
		}
	}

	@Test
	void aSchemaWithoutAnIdGivesAnErrorForEachCommandAndNothingGoesOnUntilALaterCommandCreatesTheTable()
			throws Exception {
		try (Pipeline pipeline = new Pipeline(60, 5)) {
			final NodeCommand command = NodeCommandFactory.createNodeCommand("display", "statistics", "NoIdTable", 1000);
			// The schema has a service field and no id, so creating the table fails.
			command.schema = new Schema("", List.of(Schema.createField(DataType.STRING, "service")));
			// The second command waits for the first one's creation, or comes after it failed
			for (int i = 0; i < 2; i++) {
				// Sent straight to TableCreate at index 1, twice, so the second command arrives
				// while the first one's creation is still running or after it has failed.
				pipeline.m_operators.get(1).processTuple(0, SchemaDiscoverySchemaHelper.createTuple(
						SchemaDiscoverySchemaHelper.SCHEMA, "A.X", "node", "", "NoIdTable", "ADD_STATISTIC", command));
			}

			pipeline.await(status("TableCreate", "NoIdTable", "TABLE_CREATE", "ERROR: failed for NoIdTable"), 10);
			final Predicate<Pipeline.Sent> error = sent -> sent.port() == 1 && sent.get("message").startsWith("ERROR");
			// Waits up to 100 × 50 ms = 5 s for a second ERROR status, one for each command; no
			// operator may send on port 0.
			for (int wait = 0; wait < 100 && pipeline.all(error).size() < 2; wait++) {
				Thread.sleep(50);
			}
			assertEquals(2, pipeline.all(error).size());
			assertTrue(pipeline.all(sent -> sent.port() == 0).isEmpty());

			// Adding id to the schema lets the next command create and start the table, so the
			// earlier failure does not block this table name.
			command.schema = new Schema("", List.of(Schema.createField(DataType.LONG, "id")));
			pipeline.m_operators.get(1).processTuple(0, SchemaDiscoverySchemaHelper.createTuple(
					SchemaDiscoverySchemaHelper.SCHEMA, "A.X", "node", "", "NoIdTable", "ADD_STATISTIC", command));
			pipeline.await(status("TableCreate", "NoIdTable", "TABLE_START", "COMPLETE"), 10);
		}
	}
}
