// Stand-in for the platform's component notifier: the host builds it when it loads the component
// and calls its lifecycle methods.
package com.kabira.platform.component;

import com.kabira.platform.ManagedObject;

public abstract class Notifier {

    protected Notifier() {
        // The platform enhances managed classes before any component code runs.
        ManagedObject.enhance();
    }

    protected void postConfigurationInitialize() {
    }

    protected void postConfigurationTerminate() {
    }
}
