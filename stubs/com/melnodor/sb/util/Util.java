// Stand-in for the engine's API: system property, string and thread helpers.
package com.melnodor.sb.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collection;
import java.util.StringJoiner;

/**
 * Static helpers read system properties, parsing trimmed text with a default when unset, test
 * strings and collections for null or empty, join items via String.valueOf, sleep while keeping
 * the interrupt flag, and fall back to "localhost" when the host cannot be resolved.
 */
public class Util {
    public static String getSystemProperty(String name) {
        return System.getProperty(name);
    }

    public static String getSystemProperty(String name, String defaultValue) {
        return System.getProperty(name, defaultValue);
    }

    public static int getIntSystemProperty(String name, int defaultValue) {
        String value = System.getProperty(name);
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }

    public static long getLongSystemProperty(String name, long defaultValue) {
        String value = System.getProperty(name);
        return value == null ? defaultValue : Long.parseLong(value.trim());
    }

    public static boolean getBooleanSystemProperty(String name, boolean defaultValue) {
        String value = System.getProperty(name);
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static String toString(Object[] array) {
        return Arrays.toString(array);
    }

    public static String join(String separator, Iterable<?> items) {
        StringJoiner joiner = new StringJoiner(separator);
        items.forEach(item -> joiner.add(String.valueOf(item)));
        return joiner.toString();
    }

    public static String join(String separator, Object[] items) {
        return join(separator, Arrays.asList(items));
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static String getHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }
}
