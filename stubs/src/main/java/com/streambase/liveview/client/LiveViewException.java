// Stand-in for the table server's client: a failed call, with its type.
package com.streambase.liveview.client;

public class LiveViewException extends Exception {

    private static final long serialVersionUID = 1L;

    private final LiveViewExceptionType m_errorType;

    public LiveViewException(final LiveViewExceptionType errorType, final String message) {
        super(message);
        m_errorType = errorType;
    }

    public LiveViewExceptionType getErrorType() {
        return m_errorType;
    }
}
