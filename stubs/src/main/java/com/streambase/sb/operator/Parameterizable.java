// Stand-in for the engine: marks an operator whose properties the engine may set.
package com.streambase.sb.operator;

public interface Parameterizable {
}
