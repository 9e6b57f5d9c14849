// Stand-in for the engine's adapter utilities: the input schema check.
package com.streambase.sb.adapter.common;

import com.streambase.sb.Schema;
import com.streambase.sb.operator.Operator;
import com.streambase.sb.operator.TypecheckException;

public final class AdapterUtil {

    private AdapterUtil() {
    }

    /**
     * Throws unless each expected field is in the input with the same name and type and, when
     * exact, the input holds nothing else.
     */
    public static void validateSchema(final Operator operator, final Schema expected, final Schema input,
            final boolean required, final int port, final String portName, final Object hint, final boolean exact,
            final Object options) throws TypecheckException {
        for (final Schema.Field field : expected.fields()) {
            final int index = input.getFieldIndex(field.getName());
            if (index < 0 || input.fields().get(index).getDataType() != field.getDataType()) {
                throw new TypecheckException("input port " + port + " (" + portName + ") needs field " + field
                        + ", has " + input.toHumanString());
            }
        }
        if (exact && input.fields().size() != expected.fields().size()) {
            throw new TypecheckException("input port " + port + " (" + portName + ") must be exactly "
                    + expected.toHumanString() + ", has " + input.toHumanString());
        }
    }
}
