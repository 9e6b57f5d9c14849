// Stand-in for the engine's data model: a point in time with millisecond precision.
package com.streambase.sb;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

public final class Timestamp {

    private static final DateTimeFormatter FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSX").withZone(ZoneOffset.UTC);

    private final long m_millis;

    public Timestamp(final long millis) {
        m_millis = millis;
    }

    public static Timestamp now() {
        return new Timestamp(System.currentTimeMillis());
    }

    /**
     * Parses the text that {@link #toString()} writes.
     */
    public static Timestamp parse(final String text) throws TupleException {
        try {
            return new Timestamp(Instant.from(FORMAT.parse(text)).toEpochMilli());
        } catch (final DateTimeParseException e) {
            throw new TupleException("not a timestamp: " + text);
        }
    }

    @Override
    public String toString() {
        return FORMAT.format(Instant.ofEpochMilli(m_millis));
    }
}
