/*
 * Keeps ClusterMonitorRuntime managed objects in step with the ClusterMonitor configuration as
 * versions are activated, deactivated or replaced. Activation builds a runtime for each
 * ClusterMonitor config in the version. Deactivation and shutdown find the runtime by this
 * engine's name under a write lock and delete it if one exists. A replacement runs deactivation
 * before activation, so the old runtime is removed before the new one is built.
 */
package com.tibco.ep.sb.cluster.eventflow;

import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.switchconfig.Config;
import com.kabira.platform.switchconfig.Version;
import com.tibco.ep.streambase.configuration.clustermonitor.ClusterMonitor;
import com.tibco.ep.streambase.configuration.clustermonitor.ConfigurationNotifier;

/**
 * Handles cluster monitor configuration changes.
 *
 * It creates runtime objects to track ClusterMonitor configuration objects.
 */
public class ClusterMonitorConfigurationNotifier extends ConfigurationNotifier {

   /*
    * (non-Javadoc)
    *
    * @see com.tibco.ep.streambase.configuration.clustermonitor.ConfigurationNotifier#activated(com.kabira.platform.switchconfig.Version)
    */
   @Override
   public void activated(final Version version) {
      for (final Config config : version.getConfigs()) {
         if (config instanceof ClusterMonitor) {
            // The new managed object is not held here; later calls find it again through its
            // engine-name key.
            new ClusterMonitorRuntime((ClusterMonitor) config);
         }
      }
   }

   /*
    * (non-Javadoc)
    *
    * @see com.tibco.ep.streambase.configuration.clustermonitor.ConfigurationNotifier#deactivated(com.kabira.platform.switchconfig.Version)
    */
   @Override
   public void deactivated(final Version version) {
      final ClusterMonitorRuntime configuration = ClusterMonitorRuntime.getConfiguration(Common.ENGINE_NAME, LockMode.WRITELOCK);
      // Skips the delete when the lookup found no runtime, so deactivating with nothing active
      // does nothing.
      if (!ManagedObject.isEmpty(configuration)) {
         ManagedObject.delete(configuration);
      }
   }

   /*
    * (non-Javadoc)
    *
    * @see com.tibco.ep.streambase.configuration.clustermonitor.ConfigurationNotifier#replaced(com.kabira.platform.switchconfig.Version,
    * com.kabira.platform.switchconfig.Version)
    */
   @Override
   public void replaced(final Version deactivatedVersion, final Version activatedVersion) {
      // Deactivating first means later engine-name lookups see only the runtime built from the
      // activated version.
      deactivated(deactivatedVersion);
      activated(activatedVersion);
   }

   /**
    * Called by the component notifier at termination. It does the same lookup and delete as
    * deactivated, but without a version.
    */
   void shutdown() {
      final ClusterMonitorRuntime configuration = ClusterMonitorRuntime.getConfiguration(Common.ENGINE_NAME, LockMode.WRITELOCK);
      if (!ManagedObject.isEmpty(configuration)) {
         ManagedObject.delete(configuration);
      }
   }

}
