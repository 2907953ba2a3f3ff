// Stand-in for the engine's API: which clock now() reads in an expression.
package com.melnodor.sb;

public enum NowImplementation {
    IMPL_SYSTEM
}
