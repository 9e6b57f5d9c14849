// Stand-in for the engine's data model: a tuple's values as a JSON list.
package com.streambase.sb;

public final class TupleJSONUtil {

    private TupleJSONUtil() {
    }

    /**
     * The values in field order: strings quoted and escaped, numbers and booleans bare, timestamps
     * as quoted text, null as null.
     */
    public static String toJSONListString(final Tuple tuple) throws TupleException {
        final StringBuilder json = new StringBuilder("[");
        final int count = tuple.getSchema().fields().size();
        for (int index = 0; index < count; index++) {
            final Object value = tuple.getField(index);
            json.append(index == 0 ? "" : ",");
            if (value == null || value instanceof Number || value instanceof Boolean) {
                json.append(value);
            } else {
                quote(json, value.toString());
            }
        }
        return json.append(']').toString();
    }

    private static void quote(final StringBuilder json, final String text) {
        json.append('"');
        for (final char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                json.append('\\').append(c);
            } else if (c < 0x20) {
                json.append(String.format("\\u%04x", (int) c));
            } else {
                json.append(c);
            }
        }
        json.append('"');
    }
}
