// Stand-in for the engine's API: fills {0}, {1}, ... in a message with its arguments.
package com.melnodor.sb.util;

import java.util.Arrays;

public class Msg {
    public static String format(String pattern, Object... args) {
        String out = pattern;
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            out = out.replace("{" + i + "}", arg instanceof Object[] ? Arrays.toString((Object[]) arg) : String.valueOf(arg));
        }
        return out;
    }
}
