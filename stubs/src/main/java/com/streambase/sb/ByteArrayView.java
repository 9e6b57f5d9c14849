// Stand-in for the engine's data model: the bytes of a blob field.
package com.streambase.sb;

import java.util.Arrays;

public final class ByteArrayView {

    private final byte[] m_bytes;

    private ByteArrayView(final byte[] bytes) {
        m_bytes = bytes;
    }

    public static ByteArrayView makeCopiedView(final byte[] bytes) {
        return new ByteArrayView(Arrays.copyOf(bytes, bytes.length));
    }

    public byte[] copyBytes() {
        return Arrays.copyOf(m_bytes, m_bytes.length);
    }
}
