// Stand-in for the platform: lock modes of a query; the in-memory store needs no locking.
package com.kabira.platform;

public enum LockMode {
    READLOCK, WRITELOCK
}
