/*
 * Evaluates a field mapping's calculation (calculateexc) per source row where the query cannot:
 * an expression without + - * / and longer than 20 characters, for which getifCondition
 * (BillFieldChange) and getOtherBillSearchField (WeekrollMain) select every field it names
 * instead of one column under the destination alias. Shorter ones and + - * / ones are read back
 * from that column. The formula is excel-like: field paths (the row's columns), numbers, 'text'
 * or "text", TRUE/FALSE/NULL, brackets, the comparisons = == != <> < > <= >=, and the functions
 * IF(cond, then[, else]), AND(...), OR(...), NOT(x) and ISNULL(x) (null or blank text).
 */
package kd.mmc.mds.common.setoff;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kd.bos.algo.Row;

/**
 * Parses and evaluates the formula in one recursive pass over src, with pos as the cursor every
 * method advances. exec makes one instance per call; expr reads an operand and at most one
 * comparison; operand handles brackets, quoted text, numbers, keywords, calls and row columns;
 * call applies a function to arguments already evaluated. Anything left after the top expression
 * makes exec throw.
 */
public class FormulaExec {
    /**
     * Two-character operators come first, so "a<=1" matches "<=" rather than "<" with a stray "=".
     */
    private static final String[] OPS = {"<=", ">=", "<>", "!=", "==", "=", "<", ">"};
    private final String src;
    private final Row row;
    private int pos;

    private FormulaExec(String src, Row row) {
        this.src = src;
        this.row = row;
    }

    /**
     * Any + - * / anywhere, even inside quoted text, makes this false.
     */
    public static boolean IsexecMode(String expr) {
        return expr != null && expr.length() > 20 && expr.indexOf('+') < 0 && expr.indexOf('-') < 0
                && expr.indexOf('*') < 0 && expr.indexOf('/') < 0;
    }

    /** The formula's value on row; null where it gives none. */
    public static Object exec(String expr, Row row) {
        FormulaExec f = new FormulaExec(expr, row);
        Object v = f.expr();
        if (f.skip() < expr.length()) {
            throw f.error();
        }
        return v;
    }

    private Object expr() {
        Object left = operand();
        skip();
        for (String op : OPS) {
            if (src.startsWith(op, pos)) {
                pos += op.length();
                // Only one comparison is read: in "a = b = c" the "= c" is left over, so exec, or
                // expect(')') inside brackets, throws.
                return compare(left, op, operand());
            }
        }
        return left;
    }

    private Object operand() {
        // At the end of input ch becomes ')', the name loop reads nothing and the empty name
        // throws, so "a =" fails here.
        char ch = skip() < src.length() ? src.charAt(pos) : ')';
        int start = pos;
        if (ch == '(') {
            pos++;
            Object v = expr();
            expect(')');
            return v;
        }
        if (ch == '\'' || ch == '"') {
            // Text runs to the next quote of the same kind, with no escape; with none, indexOf
            // gives -1 and pos becomes 0.
            pos = src.indexOf(ch, start + 1) + 1;
            if (pos == 0) {
                throw error();
            }
            return src.substring(start + 1, pos - 1);
        }
        while (pos < src.length() && (Character.isLetterOrDigit(src.charAt(pos)) || src.charAt(pos) == '_' || src.charAt(pos) == '.')) {
            pos++;
        }
        String name = src.substring(start, pos);
        if (name.isEmpty()) {
            throw error();
        }
        // "12.5" gives 12.5, while "1a" throws NumberFormatException; a minus is no token
        // character, so "-1" fails as an empty name.
        if (Character.isDigit(ch)) {
            return new BigDecimal(name);
        }
        if (skip() < src.length() && src.charAt(pos) == '(') {
            pos++;
            List<Object> args = new ArrayList<>();
            // Every argument is evaluated before call, so IF reads both branches; commas between
            // arguments are optional.
            while (skip() < src.length() && src.charAt(pos) != ')') {
                args.add(expr());
                if (skip() < src.length() && src.charAt(pos) == ',') {
                    pos++;
                }
            }
            expect(')');
            return call(name.toUpperCase(Locale.ENGLISH), args);
        }
        // Keywords and function names match regardless of case, under a fixed locale; any other
        // name is read from the row as a column.
        switch (name.toUpperCase(Locale.ENGLISH)) {
            case "TRUE":
                return Boolean.TRUE;
            case "FALSE":
                return Boolean.FALSE;
            case "NULL":
                return null;
            default:
                return row.get(name);
        }
    }

    private Object call(String fn, List<Object> args) {
        switch (fn) {
            case "IF":
                // IF needs two arguments and NOT or ISNULL one; fewer makes get throw
                // IndexOutOfBoundsException.
                return truth(args.get(0)) ? args.get(1) : (args.size() > 2 ? args.get(2) : null);
            case "AND":
                return args.stream().allMatch(FormulaExec::truth);
            case "OR":
                return args.stream().anyMatch(FormulaExec::truth);
            case "NOT":
                return !truth(args.get(0));
            case "ISNULL":
                return args.get(0) == null || args.get(0).toString().trim().isEmpty();
            default:
                throw new IllegalArgumentException("Unknown function " + fn + " in formula: " + src);
        }
    }

    private static boolean truth(Object v) {
        // Only Boolean.TRUE or a non-zero number is true: 0.00 has signum 0, and null, dates and
        // text, even "true", are false.
        return Boolean.TRUE.equals(v) || v instanceof Number && new BigDecimal(v.toString()).signum() != 0;
    }

    private static boolean compare(Object a, String op, Object b) {
        // With a null side, = and == hold only when both are null, != and <> only when one is, and
        // ordering operators give false.
        if (a == null || b == null) {
            boolean same = a == b;
            return "=".equals(op) || "==".equals(op) ? same : ("!=".equals(op) || "<>".equals(op)) && !same;
        }
        int c;
        if (a instanceof Number && b instanceof Number) {
            // Numbers go through BigDecimal, so 1 = 1.00 holds; mixed types compare as text, so 10
            // < '9' holds.
            c = new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        } else if (a instanceof Date && b instanceof Date) {
            c = ((Date) a).compareTo((Date) b);
        } else {
            c = a.toString().compareTo(b.toString());
        }
        switch (op) {
            case "<":
                return c < 0;
            case "<=":
                return c <= 0;
            case ">":
                return c > 0;
            case ">=":
                return c >= 0;
            case "=":
            case "==":
                return c == 0;
            default:
                return c != 0;
        }
    }

    private int skip() {
        while (pos < src.length() && Character.isWhitespace(src.charAt(pos))) {
            pos++;
        }
        return pos;
    }

    private void expect(char ch) {
        if (skip() >= src.length() || src.charAt(pos) != ch) {
            throw error();
        }
        pos++;
    }

    private IllegalArgumentException error() {
        return new IllegalArgumentException("Formula error at " + pos + ": " + src);
    }
}
