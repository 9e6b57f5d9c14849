/*
 * Builds the environment every operator test runs in. It initializes the component, activates one
 * configuration made from the given row settings and commands, and joins the five operators
 * through ClusterMonitorExample.join with a sink that records each output tuple in the order it
 * was sent. Tests feed service tuples into the first operator, then filter the record with the
 * status and output predicates or poll it with await. close shuts every operator down before it
 * terminates the component.
 */
package com.tibco.ep.sb.cluster.eventflow;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.kabira.platform.switchconfig.Version;
import com.streambase.sb.StreamBaseException;
import com.streambase.sb.Tuple;
import com.streambase.sb.TupleException;
import com.streambase.sb.operator.Operator;
import com.tibco.ep.streambase.configuration.clustermonitor.Command;
import com.tibco.ep.streambase.configuration.clustermonitor.ConfigurationNotifier;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * The component with one active configuration and the operators joined as ClusterMonitorExample
 * joins them, recording every tuple that they send.
 */
final class Pipeline implements AutoCloseable {

	/**
	 * One tuple sent by an operator on a port.
	 */
	record Sent(String operator, int port, Tuple tuple) {
		/**
		 * Turns a TupleException into an AssertionError, so predicates can read fields inline
		 * without declaring the checked exception.
		 */
		String get(final String field) {
			try {
				return tuple.getString(field);
			} catch (final TupleException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Copy-on-write because collections send from other threads while the test thread reads; each
	 * read iterates a snapshot, and adds keep their order, so indexOf follows the order tuples
	 * were sent in.
	 */
	final List<Sent> m_sent = new CopyOnWriteArrayList<>();
	/**
	 * Kept in join's order: 0 SchemaDiscovery, 1 TableCreate, 2 DtmStats, 3 SBStats, 4
	 * TableTrimmer. Tests use these indexes to call a single operator directly.
	 */
	final List<Operator> m_operators;
	private final ComponentNotifier m_component = new ComponentNotifier();

	Pipeline(final int rowAgeLimitSeconds, final int rowCheckIntervalSeconds, final Command... commands)
			throws StreamBaseException {
		// Same order as ClusterMonitorExample.main: initialize the component, activate the
		// configuration, then join the operators.
		m_component.postConfigurationInitialize();
		ConfigurationNotifier.activate(new Version(
				ClusterMonitorExample.configuration(rowAgeLimitSeconds, rowCheckIntervalSeconds, commands)));
		m_operators = ClusterMonitorExample.join(
				(operator, port, tuple) -> m_sent.add(new Sent(operator.getClass().getSimpleName(), port, tuple)));
	}

	void feed(final String state, final String type, final String name, final String address) throws StreamBaseException {
		m_operators.get(0).processTuple(0, ClusterMonitorExample.service(state, type, name, address));
	}

	/**
	 * Matches a port 1 status tuple by operator, table and action, with the message compared as a
	 * prefix, so ERROR: connection failed: matches whatever detail follows it.
	 */
	static Predicate<Sent> status(final String operator, final String table, final String action, final String message) {
		return sent -> sent.operator().equals(operator) && sent.port() == 1 && sent.get("tableName").equals(table)
				&& sent.get("action").equals(action) && sent.get("message").startsWith(message);
	}

	/**
	 * Matches a port 0 tuple whose field equals the value exactly.
	 */
	static Predicate<Sent> output(final String operator, final String field, final String value) {
		return sent -> sent.operator().equals(operator) && sent.port() == 0 && sent.get(field).equals(value);
	}

	List<Sent> all(final Predicate<Sent> predicate) {
		return m_sent.stream().filter(predicate).collect(Collectors.toList());
	}

	/**
	 * Waits until the predicate holds for a sent tuple, and returns the first.
	 */
	Sent await(final Predicate<Sent> predicate, final long seconds) throws InterruptedException {
		// Polls every 50 ms until a tuple matches or the deadline passes. It checks once more
		// after the loop, so a tuple that arrives just at the deadline still counts, and a failure
		// lists every recorded tuple.
		final long end = System.currentTimeMillis() + seconds * 1000;
		while (all(predicate).isEmpty() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		final List<Sent> found = all(predicate);
		assertTrue(!found.isEmpty(), "nothing matched within " + seconds + " s; sent: " + m_sent);
		return found.get(0);
	}

	@Override
	public void close() {
		// Operators stop before the component terminates, mirroring the order of setup.
		m_operators.forEach(Operator::shutdown);
		m_component.postConfigurationTerminate();
	}
}
