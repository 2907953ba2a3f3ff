// Stand-in for the server's client internals: host name and URI helpers.
package com.melnodor.liveview.client.internal;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class Util {
    public static String getHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }

    /** The URI without its user information (user:password@), fit to be logged. */
    public static String getSanitizedURI(String uri) {
        return uri == null ? null : uri.replaceFirst("://[^/@?]*@", "://");
    }
}
