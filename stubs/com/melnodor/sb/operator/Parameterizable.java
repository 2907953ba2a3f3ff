// Stand-in for the engine's API: marks an operator whose properties the host sets through its setters.
package com.melnodor.sb.operator;

public interface Parameterizable {
}
