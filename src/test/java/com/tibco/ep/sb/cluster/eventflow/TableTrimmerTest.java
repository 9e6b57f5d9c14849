/*
 * Checks that TableTrimmer runs one trim task per table: two services feeding StreamBaseInfo start
 * one task, which keeps sending trim requests with the configured age until shutdown, when it
 * reports STOPPED once.
 */
package com.tibco.ep.sb.cluster.eventflow;

import static com.tibco.ep.sb.cluster.eventflow.Pipeline.output;
import static com.tibco.ep.sb.cluster.eventflow.Pipeline.status;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TableTrimmerTest {

	@Test
	void oneTaskATableAsksForTrimsUntilShutdown() throws Exception {
		// Row age limit 7 s, checked every second, so the trim predicate selects rows older than
		// now minus 7 seconds.
		final Pipeline pipeline = new Pipeline(7, 1);
		// Uses an existing variable so the pipeline's record can still be read after close.
		try (pipeline) {
			pipeline.feed("ADDED", "eventflow", "E.X", "sb://localhost:10000");
			pipeline.feed("ADDED", "liveview", "L.X", "lv://localhost:10080 sb://localhost:10000");
			pipeline.await(status("SBStats", "StreamBaseInfo", "DATA_COLLECTION", "STARTED"), 5);
			pipeline.await(sent -> pipeline.all(output("TableTrimmer", "TableName", "StreamBaseInfo")).size() >= 2, 5);

			assertEquals(1, pipeline.all(status("TableTrimmer", "StreamBaseInfo", "TABLE_TRIM", "STARTED")).size());
			for (final Pipeline.Sent trim : pipeline.all(output("TableTrimmer", "TableName", "StreamBaseInfo"))) {
				assertEquals("time BETWEEN epoch() AND now() - seconds(7)", trim.get("Predicate"));
			}
		}
		// Waits 1.5 s after close for the trim task to report STOPPED exactly once.
		Thread.sleep(1500);
		assertEquals(1, pipeline.all(status("TableTrimmer", "StreamBaseInfo", "TABLE_TRIM", "STOPPED")).size());
	}
}
