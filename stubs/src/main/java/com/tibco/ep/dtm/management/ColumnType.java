// Stand-in for the admin tool: the type of a result column.
package com.tibco.ep.dtm.management;

public enum ColumnType {
    BOOLEAN, INT, LONG, DOUBLE, TIMESTAMP, STRING
}
