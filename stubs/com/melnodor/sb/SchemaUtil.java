// Stand-in for the engine's API: schema constants.
package com.melnodor.sb;

public class SchemaUtil {
    public static final Schema EMPTY_SCHEMA = new Schema(null, new Schema.Field[0]);
}
