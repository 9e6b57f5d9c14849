// Stand-in for the table server's client: why a call failed.
package com.streambase.liveview.client;

public enum LiveViewExceptionType {
    COULD_NOT_CONNECT, COULD_NOT_CONNECT_MSG, SERVER_NOT_STARTED, TABLE_IS_ALREADY_RUNNING, TABLE_IS_ALREADY_LOADING,
    TABLE_ALREADY_EXISTS, NO_SUCH_TABLE
}
