// Stand-in for the engine's data model: the type of a schema field.
package com.streambase.sb;

import java.io.Serializable;

public final class CompleteDataType implements Serializable {

    private static final long serialVersionUID = 1L;

    private final DataType m_dataType;

    CompleteDataType(final DataType dataType) {
        m_dataType = dataType;
    }

    public static CompleteDataType forString() {
        return new CompleteDataType(DataType.STRING);
    }

    public static CompleteDataType forLong() {
        return new CompleteDataType(DataType.LONG);
    }

    public static CompleteDataType forTimestamp() {
        return new CompleteDataType(DataType.TIMESTAMP);
    }

    public static CompleteDataType forBlob() {
        return new CompleteDataType(DataType.BLOB);
    }

    public DataType getDataType() {
        return m_dataType;
    }

    @Override
    public String toString() {
        return m_dataType.toString();
    }
}
