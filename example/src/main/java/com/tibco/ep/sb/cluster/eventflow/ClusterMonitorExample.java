package com.tibco.ep.sb.cluster.eventflow;

import com.kabira.platform.switchconfig.Version;
import com.streambase.sb.StreamBaseException;
import com.streambase.sb.Tuple;
import com.streambase.sb.operator.Operator;
import com.tibco.ep.dtm.configuration.hocon.parser.Map;
import com.tibco.ep.sb.adapter.servicediscovery.ServicesSchemaHelper;
import com.tibco.ep.streambase.configuration.clustermonitor.ClusterMonitor;
import com.tibco.ep.streambase.configuration.clustermonitor.Command;
import com.tibco.ep.streambase.configuration.clustermonitor.ConfigurationNotifier;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Does the engine's part for the cluster monitor operators: starts the component, activates one
 * configuration, joins the operators, and feeds service events read from standard input, one a
 * line: {@code <serviceState> <serviceType> <serviceName> [<serviceAddress>]}, or
 * {@code wait <seconds>}.
 */
public final class ClusterMonitorExample {

	static final String ENGINE_NAME_PROPERTY = "com.kabira.platform.engine.name";

	/**
	 * Receives each tuple that an operator sends on an output port.
	 */
	interface Sink {
		void tuple(Operator operator, int port, Tuple tuple);
	}

	private ClusterMonitorExample() {
	}

	public static void main(final String[] args) throws Exception {
		if (System.getProperty(ENGINE_NAME_PROPERTY) == null) {
			System.setProperty(ENGINE_NAME_PROPERTY, "ClusterMonitorExample");
		}
		final ComponentNotifier component = new ComponentNotifier();
		component.postConfigurationInitialize();

		ConfigurationNotifier.activate(new Version(configuration(60, 5,
				command("display", "statistics", "memory", null, 2),
				command("display", "statistics", "cpu", "NodeCpu", 2))));

		final List<Operator> operators = join((operator, port, tuple) -> {
			if (port == 1 || operator instanceof DtmStats || operator instanceof SBStats || operator instanceof TableTrimmer) {
				System.out.println(operator.getClass().getSimpleName() + "[" + port + "] " + tuple.toString(true));
			}
		});
		final BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line = input.readLine(); line != null; line = input.readLine()) {
			final String[] words = line.trim().split("\\s+", 4);
			if (words[0].isEmpty() || words[0].startsWith("#")) {
				continue;
			}
			if (words[0].equals("wait")) {
				Thread.sleep((long) (Double.parseDouble(words[1]) * 1000));
			} else {
				operators.get(0).processTuple(0, service(words[0], words[1], words[2], words.length > 3 ? words[3] : ""));
			}
		}
		for (final Operator operator : operators) {
			operator.shutdown();
		}
		component.postConfigurationTerminate();
	}

	/**
	 * A cluster monitor configuration without credentials.
	 */
	static ClusterMonitor configuration(final int rowAgeLimitSeconds, final int rowCheckIntervalSeconds,
			final Command... commands) {
		final ClusterMonitor clusterMonitor = new ClusterMonitor();
		clusterMonitor.commands = commands;
		clusterMonitor.rowAgeLimitSeconds = rowAgeLimitSeconds;
		clusterMonitor.rowCheckIntervalSeconds = rowCheckIntervalSeconds;
		return clusterMonitor;
	}

	/**
	 * A configured admin command, with the statistic it displays.
	 */
	static Command command(final String name, final String target, final String statistic, final String tableName,
			final int collectionIntervalSeconds) {
		final Command command = new Command();
		command.commandName = name;
		command.targetName = target;
		command.parameters = new Map<>();
		command.parameters.put("statistics", statistic);
		command.tableName = tableName;
		command.collectionIntervalSeconds = collectionIntervalSeconds;
		return command;
	}

	/**
	 * A discovery tuple for SchemaDiscovery.
	 */
	static Tuple service(final String state, final String type, final String name, final String address)
			throws StreamBaseException {
		final Tuple tuple = ServicesSchemaHelper.SCHEMA.createTuple();
		tuple.setField(ServicesSchemaHelper.SCHEMA.getFieldIndex("serviceState"), state);
		tuple.setField(ServicesSchemaHelper.SCHEMA.getFieldIndex("serviceType"), type);
		tuple.setField(ServicesSchemaHelper.SCHEMA.getFieldIndex("serviceName"), name);
		tuple.setField(ServicesSchemaHelper.SCHEMA.getFieldIndex("serviceAddress"), address);
		return tuple;
	}

	/**
	 * Builds the operators and joins them as the engine does: SchemaDiscovery to TableCreate, and
	 * TableCreate to DtmStats, SBStats and TableTrimmer. Every output port also goes to the sink.
	 * They are typechecked and initialized in that order, which the returned list keeps.
	 */
	static List<Operator> join(final Sink sink) throws StreamBaseException {
		final SchemaDiscovery schemaDiscovery = new SchemaDiscovery();
		final TableCreate tableCreate = new TableCreate();
		final List<Operator> operators =
				List.of(schemaDiscovery, tableCreate, new DtmStats(), new SBStats(), new TableTrimmer());
		schemaDiscovery.setInputSchema(0, ServicesSchemaHelper.SCHEMA);
		schemaDiscovery.connect(0, tableCreate, 0);
		for (final Operator operator : operators.subList(2, operators.size())) {
			tableCreate.connect(0, operator, 0);
		}
		for (final Operator operator : operators) {
			operator.connect(0, tuple -> sink.tuple(operator, 0, tuple));
			operator.connect(1, tuple -> sink.tuple(operator, 1, tuple));
		}
		for (final Operator operator : operators) {
			operator.typecheck();
		}
		for (final Operator operator : operators) {
			operator.init();
		}
		return operators;
	}
}
