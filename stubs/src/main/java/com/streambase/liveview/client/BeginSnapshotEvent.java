// Stand-in for the table server's client: an event that a query listener receives.
package com.streambase.liveview.client;

public class BeginSnapshotEvent {
}
