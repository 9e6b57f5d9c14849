// Stand-in for the platform's cluster monitor configuration notifier. Its live instances (built,
// not deleted) are told when the host activates, deactivates or replaces a Version.
package com.tibco.ep.streambase.configuration.clustermonitor;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.annotation.Managed;
import com.kabira.platform.switchconfig.Version;

@Managed
public abstract class ConfigurationNotifier {

    public abstract void activated(Version version);

    public abstract void deactivated(Version version);

    public abstract void replaced(Version deactivatedVersion, Version activatedVersion);

    /**
     * Host side: the version becomes active.
     */
    public static void activate(final Version version) {
        ManagedObject.extent(ConfigurationNotifier.class).forEach(notifier -> notifier.activated(version));
    }

    /**
     * Host side: the version is no longer active.
     */
    public static void deactivate(final Version version) {
        ManagedObject.extent(ConfigurationNotifier.class).forEach(notifier -> notifier.deactivated(version));
    }

    /**
     * Host side: the active version gives way to another.
     */
    public static void replace(final Version deactivatedVersion, final Version activatedVersion) {
        ManagedObject.extent(ConfigurationNotifier.class)
                .forEach(notifier -> notifier.replaced(deactivatedVersion, activatedVersion));
    }
}
