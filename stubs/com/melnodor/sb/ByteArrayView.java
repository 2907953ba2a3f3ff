// Stand-in for the engine's API: a blob value, a view of a byte array.
package com.melnodor.sb;

import java.util.Arrays;

public class ByteArrayView {
    private final byte[] data;

    private ByteArrayView(byte[] data) {
        this.data = data;
    }

    public static ByteArrayView makeCopiedView(byte[] data, int offset, int length) {
        return new ByteArrayView(Arrays.copyOfRange(data, offset, offset + length));
    }

    public byte[] copyBytes() {
        return data.clone();
    }

    public boolean equals(Object o) {
        return o instanceof ByteArrayView && Arrays.equals(data, ((ByteArrayView) o).data);
    }

    public int hashCode() {
        return Arrays.hashCode(data);
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("0x");
        for (byte b : data) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
