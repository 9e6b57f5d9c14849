// Stand-in for the engine's data model: a named, ordered list of typed fields.
package com.streambase.sb;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class Schema implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * One named, typed field of a schema.
     */
    public static class Field implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String m_name;
        private final CompleteDataType m_type;

        public Field(final String name, final CompleteDataType type) {
            m_name = name;
            m_type = type;
        }

        public String getName() {
            return m_name;
        }

        public DataType getDataType() {
            return m_type.getDataType();
        }

        @Override
        public String toString() {
            return m_name + " " + m_type;
        }
    }

    private final String m_name;
    private final List<Field> m_fields;

    public Schema(final String name, final Field[] fields) {
        this(name, Arrays.asList(fields));
    }

    public Schema(final String name, final List<Field> fields) {
        m_name = name;
        m_fields = Collections.unmodifiableList(new ArrayList<>(fields));
    }

    public static Field createField(final DataType dataType, final String name) {
        return new Field(name, new CompleteDataType(dataType));
    }

    public String getName() {
        return m_name;
    }

    public List<Field> fields() {
        return m_fields;
    }

    /**
     * @return the index of the named field, or -1 when there is none
     */
    public int getFieldIndex(final String name) {
        for (int index = 0; index < m_fields.size(); index++) {
            if (m_fields.get(index).getName().equals(name)) {
                return index;
            }
        }
        return -1;
    }

    public boolean hasField(final String name) {
        return getFieldIndex(name) >= 0;
    }

    public Tuple createTuple() {
        return new Tuple(this);
    }

    public String toHumanString() {
        return m_fields.stream().map(Field::toString).collect(Collectors.joining(", ", "(", ")"));
    }
}
