// Stand-in for the engine's API: a generated data class that wraps a tuple.
package com.melnodor.sb.codegen.activevoice;

import com.melnodor.sb.Schema;

public abstract class DataClassTupleBase {
    public abstract Schema getSchema();
}
