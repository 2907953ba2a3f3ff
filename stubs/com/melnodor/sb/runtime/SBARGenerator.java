// Stand-in for the engine's archive generator: it compiles nothing. It checks that every argument
// that is not an option names a readable file, and answers 0 then, else 1 with the reason on stderr.
package com.melnodor.sb.runtime;

import com.melnodor.sb.StreamBaseException;

import java.io.File;

public class SBARGenerator {
    public static int mainImpl(String[] args) throws StreamBaseException {
        for (String arg : args) {
            if (!arg.startsWith("-") && !new File(arg).canRead()) {
                System.err.println("sbargen: cannot read " + arg);
                return 1;
            }
        }
        return 0;
    }
}
