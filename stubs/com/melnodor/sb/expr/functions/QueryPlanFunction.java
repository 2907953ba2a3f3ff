// Stand-in for the engine's API: the query planner's view of a predicate. It reads the predicate as
// a conjunction of terms joined by && (or "and"); a term "field == literal" (field may be
// lower(field), either side may come first) can be served by an index whose fields all have such a
// term. A predicate with a top-level || (or "or") has no such terms.
package com.melnodor.sb.expr.functions;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QueryPlanFunction {
    /** The tokens of an expression: quoted strings, names, numbers, two-character operators, single characters. */
    public static final Pattern TOKEN = Pattern.compile(
            "'(?:[^'\\\\]|\\\\.)*'|\"(?:[^\"\\\\]|\\\\.)*\"|[A-Za-z_][\\w.]*|-?\\d+(?:\\.\\d+)?[lLdD]?|==|!=|<=|>=|=~|!~|&&|\\|\\||\\S");
    private static final Pattern LITERAL = Pattern.compile("'.*'|\".*\"|-?\\d+(?:\\.\\d+)?[lLdD]?|true|false|null");
    private static final Pattern LOWER = Pattern.compile("lower\\((\\w+)\\)");
    private static final Schema RESULT_SCHEMA = new Schema(null, new Schema.Field[] {
            new Schema.Field("index", CompleteDataType.forList(CompleteDataType.forString())),
            new Schema.Field("compare", CompleteDataType.forList(CompleteDataType.forString())) });

    public static class Plan {
        public List<String> index;

        Plan(List<String> index) {
            this.index = index;
        }
    }

    /** Per index whose fields all have an equality term, a tuple with its fields (index) and their literals (compare). */
    public static List<Tuple> findEqualityIndexes(String predicate, Tuple tableTuple, List<List<String>> indices,
            int maxPlans) throws StreamBaseException {
        Map<String, String> terms = equalityTerms(predicate, tableTuple.getSchema());
        List<Tuple> found = new ArrayList<>();
        for (List<String> index : indices) {
            List<String> compare = new ArrayList<>();
            for (String field : index) {
                if (terms.containsKey(field.replaceAll("\\s", ""))) {
                    compare.add(terms.get(field.replaceAll("\\s", "")));
                }
            }
            if (!index.isEmpty() && compare.size() == index.size()) {
                Tuple t = RESULT_SCHEMA.createTuple();
                t.setField("index", index);
                t.setField("compare", compare);
                found.add(t);
            }
        }
        if (found.size() > maxPlans) {
            throw new StreamBaseException(found.size() + " plans for \"" + predicate + "\" exceed the limit " + maxPlans);
        }
        return found;
    }

    /** One plan per index that findEqualityIndexes finds; with none, one table scan plan, whose index is null. */
    public static List<Plan> plan(String predicate, Schema tableSchema, List<List<String>> indices, int maxPlans)
            throws StreamBaseException {
        List<Plan> plans = new ArrayList<>();
        for (Tuple t : findEqualityIndexes(predicate, tableSchema.createTuple(), indices, maxPlans)) {
            plans.add(new Plan(t.getList("index")));
        }
        if (plans.isEmpty()) {
            plans.add(new Plan(null));
        }
        return plans;
    }

    /** The predicate's "field == literal" terms: field (blanks removed) to literal text, the first term per field. */
    private static Map<String, String> equalityTerms(String predicate, Schema schema) {
        Map<String, String> terms = new LinkedHashMap<>();
        List<String> tokens = new ArrayList<>();
        Matcher m = TOKEN.matcher(predicate);
        while (m.find()) {
            tokens.add(m.group());
        }
        List<List<String>> conjuncts = new ArrayList<>();
        List<String> current = new ArrayList<>();
        int depth = 0;
        for (String token : unwrap(tokens)) {
            depth += token.equals("(") ? 1 : token.equals(")") ? -1 : 0;
            if (depth == 0 && (token.equals("||") || token.equalsIgnoreCase("or"))) {
                return terms;
            } else if (depth == 0 && (token.equals("&&") || token.equalsIgnoreCase("and"))) {
                conjuncts.add(current);
                current = new ArrayList<>();
            } else {
                current.add(token);
            }
        }
        conjuncts.add(current);
        for (List<String> conjunct : conjuncts) {
            conjunct = unwrap(conjunct);
            int op = conjunct.indexOf("==");
            if (op < 0) {
                continue;
            }
            String left = String.join("", unwrap(conjunct.subList(0, op)));
            String right = String.join("", unwrap(conjunct.subList(op + 1, conjunct.size())));
            if (isField(left, schema) && LITERAL.matcher(right).matches()) {
                terms.putIfAbsent(left, right);
            } else if (isField(right, schema) && LITERAL.matcher(left).matches()) {
                terms.putIfAbsent(right, left);
            }
        }
        return terms;
    }

    /** The tokens without the parentheses that enclose them all. */
    private static List<String> unwrap(List<String> tokens) {
        while (tokens.size() > 1 && tokens.get(0).equals("(") && tokens.get(tokens.size() - 1).equals(")")) {
            int depth = 0;
            for (int i = 0; i < tokens.size() - 1; i++) {
                depth += tokens.get(i).equals("(") ? 1 : tokens.get(i).equals(")") ? -1 : 0;
                if (depth == 0) {
                    return tokens;
                }
            }
            tokens = tokens.subList(1, tokens.size() - 1);
        }
        return tokens;
    }

    private static boolean isField(String text, Schema schema) {
        Matcher lower = LOWER.matcher(text);
        return schema.hasField(lower.matches() ? lower.group(1) : text);
    }
}
