// Stand-in for the server's client API: where and as whom to connect.
package com.melnodor.liveview.client;

public class ConnectionConfig {
    String uri;
    String username;
    String password;

    public ConnectionConfig setUri(String uri) {
        this.uri = uri;
        return this;
    }

    public ConnectionConfig setUsername(String username) {
        this.username = username;
        return this;
    }

    public ConnectionConfig setPassword(String password) {
        this.password = password;
        return this;
    }
}
