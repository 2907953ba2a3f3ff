// Stand-in for the engine's API: writes values as CSV fields.
package com.melnodor.sb.util;

public class CSV {
    /** The quote and delimiter characters, and the text written for a null value (none when null). */
    public static class FormatInfo {
        final char quote;
        final char delimiter;
        final String nullValue;

        /** The fourth argument (the record separator) does not matter to writing one field. */
        public FormatInfo(char quote, char delimiter, String nullValue, String recordSeparator) {
            this.quote = quote;
            this.delimiter = delimiter;
            this.nullValue = nullValue;
        }
    }

    /**
     * Appends one field: quoted, with its quotes doubled, when it holds the delimiter, the quote or
     * a line break, or when alwaysQuote; followed by the delimiter when appendDelimiter.
     */
    public static StringBuilder writeField(StringBuilder sb, FormatInfo info, boolean alwaysQuote, String value, boolean appendDelimiter) {
        if (value == null) {
            sb.append(info.nullValue == null ? "" : info.nullValue);
        } else if (alwaysQuote || value.indexOf(info.delimiter) >= 0 || value.indexOf(info.quote) >= 0
                || value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0) {
            String q = String.valueOf(info.quote);
            sb.append(info.quote).append(value.replace(q, q + q)).append(info.quote);
        } else {
            sb.append(value);
        }
        if (appendDelimiter) {
            sb.append(info.delimiter);
        }
        return sb;
    }
}
