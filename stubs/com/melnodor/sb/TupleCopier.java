// Stand-in for the engine's API: copies the values of the fields two schemas share by name.
package com.melnodor.sb;

public class TupleCopier {
    private final Schema from;
    private final Schema to;

    /** The third argument is an engine option the callers here always pass as false; it changes nothing. */
    public TupleCopier(Schema from, Schema to, boolean flag) {
        this.from = from;
        this.to = to;
    }

    public void copyTuple(Tuple source, Tuple target) throws TupleException {
        for (Schema.Field field : from.getFields()) {
            if (to.hasField(field.getName())) {
                target.setField(field.getName(), source.getField(field.getName()));
            }
        }
    }
}
