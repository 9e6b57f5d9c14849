// Stand-in for the engine's data model: one value per field of a schema.
package com.streambase.sb;

import java.util.Arrays;
import java.util.List;

public class Tuple {

    private final Schema m_schema;
    private final Object[] m_values;

    Tuple(final Schema schema) {
        m_schema = schema;
        m_values = new Object[schema.fields().size()];
    }

    public Schema getSchema() {
        return m_schema;
    }

    public void clear() {
        Arrays.fill(m_values, null);
    }

    /**
     * Stores a value of the field's type, or converts a String to the field's type.
     */
    public void setField(final int index, final Object value) throws TupleException {
        final Schema.Field field = field(index);
        m_values[index] = value instanceof String ? convert(field, (String) value) : checked(field, value);
    }

    public void setField(final Schema.Field field, final Object value) throws TupleException {
        setField(index(field.getName()), value);
    }

    public void setString(final int index, final String value) throws TupleException {
        setField(index, value);
    }

    public void setLong(final int index, final long value) throws TupleException {
        setField(index, value);
    }

    public void setTimestamp(final int index, final Timestamp value) throws TupleException {
        setField(index, value);
    }

    public void setBlobBuffer(final int index, final ByteArrayView value) throws TupleException {
        setField(index, value);
    }

    public Object getField(final int index) throws TupleException {
        field(index);
        return m_values[index];
    }

    public String getString(final int index) throws TupleException {
        return (String) getField(index);
    }

    public String getString(final String name) throws TupleException {
        return getString(index(name));
    }

    public ByteArrayView getBlobBuffer(final int index) throws TupleException {
        return (ByteArrayView) getField(index);
    }

    public String toString(final boolean quoteStrings) {
        final StringBuilder text = new StringBuilder("{");
        final List<Schema.Field> fields = m_schema.fields();
        for (int index = 0; index < fields.size(); index++) {
            final Object value = m_values[index];
            text.append(index == 0 ? "" : ", ").append(fields.get(index).getName()).append('=');
            text.append(quoteStrings && value instanceof String ? "\"" + value + "\"" : String.valueOf(value));
        }
        return text.append('}').toString();
    }

    @Override
    public String toString() {
        return toString(false);
    }

    private int index(final String name) throws TupleException {
        final int index = m_schema.getFieldIndex(name);
        if (index < 0) {
            throw new TupleException("no field " + name + " in schema " + m_schema.getName());
        }
        return index;
    }

    private Schema.Field field(final int index) throws TupleException {
        if (index < 0 || index >= m_values.length) {
            throw new TupleException("no field " + index + " in schema " + m_schema.getName());
        }
        return m_schema.fields().get(index);
    }

    private static Object checked(final Schema.Field field, final Object value) throws TupleException {
        if (value != null && !javaType(field.getDataType()).isInstance(value)) {
            throw new TupleException(value.getClass().getSimpleName() + " value " + value + " does not fit field " + field);
        }
        return value;
    }

    private static Class<?> javaType(final DataType dataType) {
        switch (dataType) {
        case BOOL:
            return Boolean.class;
        case INT:
            return Integer.class;
        case LONG:
            return Long.class;
        case DOUBLE:
            return Double.class;
        case TIMESTAMP:
            return Timestamp.class;
        case BLOB:
            return ByteArrayView.class;
        default:
            return String.class;
        }
    }

    private static Object convert(final Schema.Field field, final String text) throws TupleException {
        try {
            switch (field.getDataType()) {
            case BOOL:
                if (!text.equals("true") && !text.equals("false")) {
                    throw new TupleException("not a bool: " + text);
                }
                return Boolean.valueOf(text);
            case INT:
                return Integer.valueOf(text.trim());
            case LONG:
                return Long.valueOf(text.trim());
            case DOUBLE:
                return Double.valueOf(text.trim());
            case TIMESTAMP:
                return Timestamp.parse(text.trim());
            case STRING:
                return text;
            default:
                throw new TupleException("cannot convert \"" + text + "\" for field " + field);
            }
        } catch (final NumberFormatException e) {
            throw new TupleException("cannot convert \"" + text + "\" for field " + field + ": " + e.getMessage());
        }
    }
}
