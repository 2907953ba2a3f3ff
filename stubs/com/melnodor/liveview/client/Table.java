// Stand-in for the server's client API: a table as a client sees it.
package com.melnodor.liveview.client;

import com.melnodor.sb.Schema;

public interface Table {
    Schema.Field[] getFields();
}
