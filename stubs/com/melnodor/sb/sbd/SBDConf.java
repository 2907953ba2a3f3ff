// Stand-in for the engine's API: a server configuration; only the empty one is used here.
package com.melnodor.sb.sbd;

public class SBDConf {
    public static final SBDConf EMPTY_CONF = new SBDConf();
}
