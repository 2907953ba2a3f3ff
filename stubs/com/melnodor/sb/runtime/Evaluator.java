// Stand-in for the engine's API: evaluates an expression. Expressions here are JEXL (commons-jexl3):
// 'text' and 12 are literals, == and && compare and join, lower(x) lower-cases a string.
package com.melnodor.sb.runtime;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.expr.type.CType;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.jexl3.JexlArithmetic;
import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlException;
import org.apache.commons.jexl3.JexlExpression;
import org.apache.commons.jexl3.MapContext;
import org.apache.commons.jexl3.introspection.JexlPermissions;

public class Evaluator {
    /** The functions an expression may call without a prefix. */
    public static class Functions {
        public static String lower(String s) {
            return s == null ? null : s.toLowerCase();
        }
    }

    private static final JexlEngine JEXL;
    static {
        Map<String, Object> namespaces = new HashMap<>();
        namespaces.put(null, Functions.class);
        // A name the values lack is an error; a null value compares false, as null does in a table query.
        JEXL = new JexlBuilder().strict(true).arithmetic(new JexlArithmetic(false)).silent(false).namespaces(namespaces)
                .permissions(new JexlPermissions.ClassPermissions(Functions.class)).create();
    }

    public static class Result {
        private final Object value;

        Result(Object value) {
            this.value = value;
        }

        public Object getValue() {
            return value;
        }

        public CType getType() {
            return CType.of(value);
        }
    }

    public static Result evaluate(String expression, RuntimeEnv env) throws StreamBaseException {
        return new Result(evaluate(compile(expression), Collections.emptyMap()));
    }

    /** Parses an expression once, for evaluating it many times. */
    public static JexlExpression compile(String expression) throws StreamBaseException {
        try {
            return JEXL.createExpression(expression);
        } catch (JexlException e) {
            throw new StreamBaseException(e);
        }
    }

    /** Evaluates a parsed expression over named values; a name it lacks is an error. */
    public static Object evaluate(JexlExpression expression, Map<String, Object> values) throws StreamBaseException {
        try {
            return expression.evaluate(new MapContext(values));
        } catch (JexlException e) {
            throw new StreamBaseException(e);
        }
    }
}
