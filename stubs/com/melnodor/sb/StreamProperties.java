// Stand-in for the engine's API: what the engine tells a client about one of its streams.
package com.melnodor.sb;

public class StreamProperties {
    private final Schema schema;

    public StreamProperties(Schema schema) {
        this.schema = schema;
    }

    public Schema getSchema() {
        return schema;
    }
}
