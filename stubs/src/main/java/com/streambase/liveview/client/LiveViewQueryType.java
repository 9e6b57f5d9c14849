// Stand-in for the table server's client: a query gets its snapshot and then each change.
package com.streambase.liveview.client;

public enum LiveViewQueryType {
    SNAPSHOT_AND_CONTINUOUS
}
