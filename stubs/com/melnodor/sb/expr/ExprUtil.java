// Stand-in for the engine's API: reads schema text such as (a int, b list(string), c tuple(x long, y bool)).
package com.melnodor.sb.expr;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.streamsql.SSQLException;

import java.util.ArrayList;
import java.util.List;

public class ExprUtil {
    public static Schema parseSchema(String schemaText) throws SSQLException {
        Parser parser = new Parser(schemaText);
        Schema schema = parser.schema();
        parser.skipBlanks();
        if (parser.pos != schemaText.length()) {
            throw new SSQLException("unexpected text at " + parser.pos + " in schema " + schemaText);
        }
        return schema;
    }

    private static class Parser {
        private final String text;
        private int pos;

        Parser(String text) {
            this.text = text;
        }

        Schema schema() throws SSQLException {
            expect('(');
            List<Schema.Field> fields = new ArrayList<>();
            skipBlanks();
            if (peek() != ')') {
                do {
                    String name = word();
                    fields.add(new Schema.Field(name, type()));
                } while (accept(','));
            }
            expect(')');
            return new Schema(null, fields);
        }

        CompleteDataType type() throws SSQLException {
            String typeName = word().toLowerCase();
            try {
                if (typeName.equals("list")) {
                    expect('(');
                    CompleteDataType element = type();
                    expect(')');
                    return CompleteDataType.forList(element);
                }
                if (typeName.equals("tuple")) {
                    skipBlanks();
                    return CompleteDataType.forTuple(schema());
                }
                return CompleteDataType.forSimpleType(DataType.forName(typeName));
            } catch (TupleException | IllegalArgumentException e) {
                throw new SSQLException(e.getMessage() + " in schema " + text);
            }
        }

        String word() throws SSQLException {
            skipBlanks();
            int start = pos;
            while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_')) {
                pos++;
            }
            if (start == pos) {
                throw new SSQLException("a name is missing at " + pos + " in schema " + text);
            }
            return text.substring(start, pos);
        }

        void skipBlanks() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        char peek() {
            return pos < text.length() ? text.charAt(pos) : 0;
        }

        boolean accept(char c) {
            skipBlanks();
            if (peek() == c) {
                pos++;
                return true;
            }
            return false;
        }

        void expect(char c) throws SSQLException {
            if (!accept(c)) {
                throw new SSQLException("'" + c + "' expected at " + pos + " in schema " + text);
            }
        }
    }
}
