// Stand-in for the platform: the values that a key query looks for, by field name.
package com.kabira.platform;

import java.util.LinkedHashMap;
import java.util.Map;

public class KeyFieldValueList {

    final Map<String, Object> m_values = new LinkedHashMap<>();

    public void add(final String fieldName, final Object value) {
        m_values.put(fieldName, value);
    }
}
