// Stand-in for the platform: finds the live managed object whose key fields hold given values.
package com.kabira.platform;

import java.util.Map;
import java.util.Objects;

public class KeyQuery<T> {

    private final Class<T> m_managedClass;
    private Map<String, Object> m_values;

    KeyQuery(final Class<T> managedClass) {
        m_managedClass = managedClass;
    }

    public void defineQuery(final KeyFieldValueList values) {
        m_values = values.m_values;
    }

    /**
     * @return the live object whose key fields equal the values given, or null
     */
    public T getSingleResult(final LockMode lockMode) {
        for (final T object : ManagedObject.extent(m_managedClass)) {
            if (matches(object)) {
                return object;
            }
        }
        return null;
    }

    private boolean matches(final T object) {
        try {
            for (final Map.Entry<String, Object> value : m_values.entrySet()) {
                if (!Objects.equals(m_managedClass.getField(value.getKey()).get(object), value.getValue())) {
                    return false;
                }
            }
            return true;
        } catch (final ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
