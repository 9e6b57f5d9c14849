// Stand-in for the engine's data model: a value that does not fit a tuple field.
package com.streambase.sb;

public class TupleException extends StreamBaseException {

    private static final long serialVersionUID = 1L;

    public TupleException(final String message) {
        super(message);
    }
}
