// Stand-in for the platform: hands out key queries over a managed class.
package com.kabira.platform;

public class KeyManager<T> {

    public KeyQuery<T> createKeyQuery(final Class<T> managedClass, final String keyName) {
        return new KeyQuery<>(managedClass);
    }
}
