// Stand-in for the bzip2 compressing stream the project imports under this package: it hands on to
// org.apache.tools.bzip2.CBZip2OutputStream (Apache Ant), which likewise writes no "BZ" magic.
package com.melnodor.org.apache.tools.bzip2;

import java.io.IOException;
import java.io.OutputStream;

public class CBZip2OutputStream extends org.apache.tools.bzip2.CBZip2OutputStream {
    public CBZip2OutputStream(OutputStream out) throws IOException {
        super(out);
    }
}
