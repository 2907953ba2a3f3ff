// Stand-in for the engine's API: a timestamp value in milliseconds, or an interval.
package com.melnodor.sb;

public class Timestamp {
    private final long value;
    private final boolean interval;

    public Timestamp(long value, boolean interval) {
        this.value = value;
        this.interval = interval;
    }

    public boolean isInterval() {
        return interval;
    }

    public long getValue() {
        return value;
    }

    public boolean equals(Object o) {
        return o instanceof Timestamp && ((Timestamp) o).value == value && ((Timestamp) o).interval == interval;
    }

    public int hashCode() {
        return Long.hashCode(value);
    }

    public String toString() {
        return interval ? value + "ms" : java.time.Instant.ofEpochMilli(value).toString();
    }
}
