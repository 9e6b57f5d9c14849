// Stand-in for the engine's data model: its base checked exception.
package com.streambase.sb;

public class StreamBaseException extends Exception {

    private static final long serialVersionUID = 1L;

    public StreamBaseException(final String message) {
        super(message);
    }

    public StreamBaseException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
