// Stand-in for the engine's utilities: sleeping and reading system properties.
package com.streambase.sb.util;

public final class Util {

    private Util() {
    }

    /**
     * Sleeps for the whole time, ignoring interrupts.
     */
    public static void sleep(final long milliseconds) {
        final long end = System.currentTimeMillis() + milliseconds;
        for (long left = milliseconds; left > 0; left = end - System.currentTimeMillis()) {
            try {
                Thread.sleep(left);
            } catch (final InterruptedException e) {
                // ignored
            }
        }
    }

    public static String getSystemProperty(final String name) {
        return System.getProperty(name);
    }

    public static String getSystemProperty(final String name, final String defaultValue) {
        return System.getProperty(name, defaultValue);
    }

    public static int getIntSystemProperty(final String name, final int defaultValue) {
        return Integer.getInteger(name, defaultValue);
    }
}
