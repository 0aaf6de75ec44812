// Stand-in of the platform: reads an excel-like formula far enough to know its symbols (field names).
package kd.bos.formula.excel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class ExprParser {
    private static final Set<String> WORDS = Set.of("and", "or", "not", "in", "is", "null", "like", "true", "false", "as");

    /**
     * Symbols are names (letters, digits, '_', '.') outside quotes that are neither a function name (followed by
     * '(') nor a keyword, nor the type name after AS. Unclosed quotes or unbalanced brackets are an error.
     */
    public static Expr parse(String formula) {
        List<String> symbols = new ArrayList<>();
        int depth = 0;
        String prev = "";
        for (int i = 0, n = formula.length(); i < n; ) {
            char ch = formula.charAt(i);
            if (ch == '\'' || ch == '"') {
                int end = formula.indexOf(ch, i + 1);
                if (end < 0) throw new IllegalArgumentException("Unclosed quote in formula: " + formula);
                i = end + 1;
            } else if (Character.isLetter(ch) || ch == '_') {
                int j = i;
                while (j < n && (Character.isLetterOrDigit(formula.charAt(j)) || formula.charAt(j) == '_' || formula.charAt(j) == '.')) j++;
                String name = formula.substring(i, j);
                int k = j;
                while (k < n && formula.charAt(k) == ' ') k++;
                boolean call = k < n && formula.charAt(k) == '(';
                if (!call && !WORDS.contains(name.toLowerCase(Locale.ENGLISH)) && !"as".equalsIgnoreCase(prev)) symbols.add(name);
                prev = name;
                i = j;
            } else {
                if (Character.isDigit(ch)) {
                    while (i + 1 < n && (Character.isLetterOrDigit(formula.charAt(i + 1)) || formula.charAt(i + 1) == '.')) i++;
                } else if (ch == '(' || ch == ')') {
                    depth += ch == '(' ? 1 : -1;
                    if (depth < 0) throw new IllegalArgumentException("Unbalanced ')' in formula: " + formula);
                }
                if (!Character.isWhitespace(ch)) prev = "";
                i++;
            }
        }
        if (depth != 0) throw new IllegalArgumentException("Unbalanced '(' in formula: " + formula);
        return new Expr(symbols);
    }
}
