// Stand-in for the engine's API: access to one query table of the container.
package com.melnodor.sb.operator;

import com.melnodor.sb.Schema;

public interface TableAccessor {
    Schema getSchema();
}
