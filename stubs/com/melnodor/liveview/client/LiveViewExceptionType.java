// Stand-in for the server's client API: the kinds of failure a caller tells apart.
package com.melnodor.liveview.client;

public enum LiveViewExceptionType {
    UNAUTHORIZED
}
