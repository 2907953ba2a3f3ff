// Stand-in for the server's protocol types: the server's version.
package com.melnodor.liveview.internal.protocol.jaxb;

public class VersionType {
    private final String versionString;

    public VersionType(String versionString) {
        this.versionString = versionString;
    }

    public String getVersionString() {
        return versionString;
    }
}
