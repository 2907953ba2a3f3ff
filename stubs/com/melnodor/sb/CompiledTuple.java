// Stand-in for the engine's API: the argument tuple of a prepared query, typed by its parameter schema.
package com.melnodor.sb;

public class CompiledTuple extends Tuple {
    public CompiledTuple(Schema parameterSchema) {
        super(parameterSchema);
    }
}
