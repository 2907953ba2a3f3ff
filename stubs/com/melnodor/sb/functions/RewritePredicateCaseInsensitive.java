// Stand-in for the engine's API: makes a predicate compare case-insensitive columns case-insensitively.
// Each such column that is an operand of a comparison becomes lower(column), and a quoted literal it
// is compared with is lower-cased: Sym == 'IBM' becomes lower(Sym) == 'ibm'.
package com.melnodor.sb.functions;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.expr.functions.QueryPlanFunction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;

public class RewritePredicateCaseInsensitive {
    private static final List<String> COMPARISONS = Arrays.asList("==", "!=", "<", "<=", ">", ">=", "=~", "!~");

    public static String rewritePredicate(String predicate, Set<String> caseInsensitiveColumns, Tuple tableTuple,
            String tableName) {
        List<int[]> spans = new ArrayList<>();
        List<String> tokens = new ArrayList<>();
        Matcher m = QueryPlanFunction.TOKEN.matcher(predicate);
        while (m.find()) {
            spans.add(new int[] { m.start(), m.end() });
            tokens.add(m.group());
        }
        String[] out = tokens.toArray(new String[0]);
        for (int op = 1; op < tokens.size() - 1; op++) {
            if (!COMPARISONS.contains(tokens.get(op))) {
                continue;
            }
            int[] sides = { op - 1, op + 1 };
            for (int i = 0; i < 2; i++) {
                int column = sides[i];
                int other = sides[1 - i];
                boolean isCall = column + 1 < tokens.size() && tokens.get(column + 1).equals("(");
                if (!isCall && caseInsensitiveColumns.contains(tokens.get(column))
                        && tableTuple.getSchema().hasField(tokens.get(column))) {
                    out[column] = "lower(" + tokens.get(column) + ")";
                    if (tokens.get(other).startsWith("'") || tokens.get(other).startsWith("\"")) {
                        out[other] = tokens.get(other).toLowerCase();
                    }
                }
            }
        }
        StringBuilder sb = new StringBuilder();
        int end = 0;
        for (int i = 0; i < out.length; i++) {
            sb.append(predicate, end, spans.get(i)[0]).append(out[i]);
            end = spans.get(i)[1];
        }
        return sb.append(predicate.substring(end)).toString();
    }
}
