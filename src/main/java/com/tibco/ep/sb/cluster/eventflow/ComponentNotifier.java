package com.tibco.ep.sb.cluster.eventflow;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.component.Notifier;

/**
 * Creates the cluster monitor configuration notifier after configuration initialization
 * and removes it, together with the runtime configuration, on termination.
 *
 */

public class ComponentNotifier extends Notifier {

   /**
    * This is set in postConfigurationInitialize. postConfigurationTerminate uses it without a null
    * check.
    */
   private ClusterMonitorConfigurationNotifier m_clusterMonitorConfigurationNotifier;

   /**
    * {@inheritDoc}
    *
    * @see com.kabira.platform.component.Notifier#postConfigurationInitialize()
    */
   @Override
   protected void postConfigurationInitialize() {
      m_clusterMonitorConfigurationNotifier = new ClusterMonitorConfigurationNotifier();
   }

   /**
    * {@inheritDoc}
    *
    * @see com.kabira.platform.component.Notifier#postConfigurationTerminate()
    */
   @Override
   protected void postConfigurationTerminate() {
      // The runtime configuration is removed through the notifier before the notifier itself is
      // deleted.
      m_clusterMonitorConfigurationNotifier.shutdown();
      ManagedObject.delete(m_clusterMonitorConfigurationNotifier);
   }
}
