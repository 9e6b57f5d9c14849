/*
 * Checks the lifecycle of the stored configuration. Activating a cluster monitor configuration
 * leaves one ClusterMonitorRuntime that holds its values, and replacing it deletes the old runtime
 * together with its command and parameter objects. Deactivating, or activating again and then
 * terminating the component, leaves no active runtime. The single test relies on call order: the
 * component is initialized before the first activation, and each step works on the state the step
 * before it left.
 */
package com.tibco.ep.sb.cluster.eventflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.switchconfig.Version;
import com.tibco.ep.streambase.configuration.clustermonitor.AuthenticationCredentials;
import com.tibco.ep.streambase.configuration.clustermonitor.ClusterMonitor;
import com.tibco.ep.streambase.configuration.clustermonitor.ConfigurationNotifier;

import java.util.List;

import org.junit.jupiter.api.Test;

class ClusterMonitorRuntimeTest {

	/**
	 * Looks up the active runtime by engine name on every call, so after a replacement it returns
	 * the new object and not one captured earlier; null means none is active.
	 */
	private static ClusterMonitorRuntime active() {
		return ClusterMonitorRuntime.getConfiguration(Common.ENGINE_NAME, LockMode.READLOCK);
	}

	@Test
	void activationReplacementAndDeactivationKeepOnlyTheActiveValues() {
		final ComponentNotifier component = new ComponentNotifier();
		component.postConfigurationInitialize();

		final ClusterMonitor first = ClusterMonitorExample.configuration(60, 5,
				ClusterMonitorExample.command("display", "statistics", "cpu", "NodeCpu", 2));
		first.administrationAuthentication = new AuthenticationCredentials();
		first.administrationAuthentication.userName = "admin";
		first.administrationAuthentication.password = "secret";
		final Version firstVersion = new Version(first);
		ConfigurationNotifier.activate(firstVersion);

		final ClusterMonitorRuntime runtime = active();
		// The event flow credentials come back as empty strings because only the administration
		// authentication is set.
		assertEquals(List.of("admin", "secret", "", "", 60, 5), List.of(runtime.dtmUserName, runtime.dtmPassword,
				runtime.eventFlowUserName, runtime.eventFlowPassword, runtime.rowAgeLimitSeconds, runtime.rowCheckIntervalSeconds));
		final ClusterMonitorRuntime.CommandRuntime command = runtime.commands[0];
		assertEquals(List.of("display", "statistics", "NodeCpu", 2, "statistics", "cpu"), List.of(command.commandName,
				command.targetName, command.tableName, command.collectionIntervalSeconds, command.parameters[0].name,
				command.parameters[0].value));

		final Version secondVersion = new Version(ClusterMonitorExample.configuration(120, 10));
		ConfigurationNotifier.replace(firstVersion, secondVersion);
		// These references were taken before the replace, and isEmpty is true for a managed object
		// no longer in the store, so the deletion must cascade to the command and its parameter.
		assertTrue(ManagedObject.isEmpty(runtime) && ManagedObject.isEmpty(command)
				&& ManagedObject.isEmpty(command.parameters[0]), "the replaced runtime is deleted with its commands");
		// The second configuration has no credentials and no commands, so the user name is empty
		// and the command array has length zero.
		assertEquals(List.of("", 120, 10, 0), List.of(active().dtmUserName, active().rowAgeLimitSeconds,
				active().rowCheckIntervalSeconds, active().commands.length));

		ConfigurationNotifier.deactivate(secondVersion);
		assertNull(active());

		// Activating again before terminating checks that termination on its own, without a
		// deactivate, clears the active runtime.
		ConfigurationNotifier.activate(firstVersion);
		component.postConfigurationTerminate();
		assertNull(active());
	}
}
