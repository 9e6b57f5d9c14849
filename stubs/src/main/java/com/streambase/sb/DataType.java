// Stand-in for the engine's data model: the field types that the operators use.
package com.streambase.sb;

public enum DataType {
    BOOL, INT, LONG, DOUBLE, TIMESTAMP, STRING, BLOB;

    @Override
    public String toString() {
        return name().toLowerCase();
    }
}
