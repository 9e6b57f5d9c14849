// Stand-in for the engine: an operator's ports or schemas do not fit together.
package com.streambase.sb.operator;

import com.streambase.sb.StreamBaseException;

public class TypecheckException extends StreamBaseException {

    private static final long serialVersionUID = 1L;

    public TypecheckException(final String message) {
        super(message);
    }
}
