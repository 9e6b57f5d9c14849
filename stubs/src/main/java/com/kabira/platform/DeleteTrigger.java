// Stand-in for the platform: a managed object told before it is deleted.
package com.kabira.platform;

public interface DeleteTrigger {
    void uponDelete();
}
