/*
 * Checks that a NodeCommand and an SBMonitorCommand come back from a discovery tuple's blob field
 * with their own class and with every field they were given.
 */
package com.tibco.ep.sb.cluster.eventflow;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.streambase.sb.DataType;
import com.streambase.sb.Schema;
import com.streambase.sb.Tuple;

import java.util.List;

import org.junit.jupiter.api.Test;

class StatCommandTest {

	/**
	 * Puts the command into a SchemaDiscovery tuple and reads it back with
	 * StatCommand.deserialize, the same route the operators use to pass commands.
	 */
	private static StatCommand throughBlob(final StatCommand command) throws Exception {
		final Tuple tuple = SchemaDiscoverySchemaHelper.createTuple(SchemaDiscoverySchemaHelper.SCHEMA, "A.X", "node", "",
				command.tableName, "ADD_STATISTIC", command);
		return StatCommand.deserialize(tuple.getBlobBuffer(SchemaDiscoverySchemaHelper.IDX_FIELD_STAT_COMMAND));
	}

	@Test
	void commandsComeBackFromTheBlobAsTheyWere() throws Exception {
		// Eight-argument form: credentials, table NodeCpu, a 2000 ms collection interval, a row
		// age limit of 60 and a check interval of 5.
		final NodeCommand node = NodeCommandFactory.createNodeCommand("display", "statistics", "user", "secret", "NodeCpu",
				2000, 60, 5);
		node.addParameter("statistics", "cpu");
		node.schema = new Schema("", List.of(Schema.createField(DataType.STRING, "service"),
				Schema.createField(DataType.LONG, "id"), Schema.createField(DataType.DOUBLE, "c_Used_Percent")));

		final NodeCommand nodeBack = (NodeCommand) throughBlob(node);
		assertEquals(NodeCommand.class, nodeBack.getClass());
		// The row settings are long fields, so the expected values are written 60L and 5L; the int
		// literals 60 and 5 would not be equal inside List.equals.
		assertEquals(List.of("user", "secret", 60L, 5L, "NodeCpu", node.schema.toHumanString()), List.of(nodeBack.userName,
				nodeBack.password, nodeBack.rowAgeLimitSeconds, nodeBack.rowCheckIntervalSeconds, nodeBack.tableName,
				nodeBack.schema.toHumanString()));
		assertEquals(List.of("display", "statistics", 2000L, node.parameters), List.of(nodeBack.adminCommand,
				nodeBack.adminTarget, nodeBack.collectionIntervalMilliseconds, nodeBack.parameters));

		final SBMonitorCommand monitor = SBMonitorCommandFactory.createSBMonitorCommand("sb", "word", 30, 3);
		final StatCommand monitorBack = throughBlob(monitor);
		assertEquals(SBMonitorCommand.class, monitorBack.getClass());
		// The monitor factory is given no table or schema, yet the result has table StreamBaseInfo
		// and SBStatsSchemaHelper's schema.
		assertEquals(List.of("sb", "word", 30L, 3L, "StreamBaseInfo", SBStatsSchemaHelper.SCHEMA.toHumanString()),
				List.of(monitorBack.userName, monitorBack.password, monitorBack.rowAgeLimitSeconds,
						monitorBack.rowCheckIntervalSeconds, monitorBack.tableName, monitorBack.schema.toHumanString()));
	}
}
