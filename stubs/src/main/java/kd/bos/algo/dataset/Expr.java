/* Stand-in of the platform: the small expression language of DataSet filter, select, addField and updateField. */
package kd.bos.algo.dataset;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;

/**
 * An expression over the values of a row: column names (dotted names are plain names), number and
 * string literals, null, + - * /, comparisons, and/or/not, is [not] null, parentheses, to_char(d, fmt),
 * Date(y, m, d), Month(d), Day(d). Comparisons and logic follow SQL: a null operand gives null.
 */
public final class Expr {
    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(\\d+(?:\\.\\d+)?|'(?:[^']|'')*'|[A-Za-z_][\\w.]*|==|!=|<>|<=|>=|[-+*/(),=<>])");

    public final String name;
    public final DataType type;
    private final Function<Object[], Object> fn;

    Expr(String name, DataType type, Function<Object[], Object> fn) {
        this.name = name;
        this.type = type;
        this.fn = fn;
    }

    /** The value for a row, converted to this expression's type. */
    public Object eval(Object[] row) {
        return DataType.convertValue(type, fn.apply(row));
    }

    Expr named(String newName, DataType newType) {
        return new Expr(newName, newType, fn);
    }

    static Expr column(RowMeta meta, int i) {
        return new Expr(meta.getField(i).getName(), meta.getDataType(i), r -> r[i]);
    }

    public static Expr parse(String text, RowMeta meta) {
        Parser ps = new Parser(text, meta);
        Expr e = ps.or();
        ps.end();
        return e;
    }

    /** A comma list of "expr [as alias]"; an item without alias is named by its text. */
    public static List<Expr> parseList(String text, RowMeta meta) {
        Parser ps = new Parser(text, meta);
        List<Expr> out = new ArrayList<>();
        do {
            int from = ps.p;
            Expr e = ps.or();
            String alias = ps.kw("as") ? ps.next() : String.join("", ps.toks.subList(from, ps.p));
            out.add(e.named(alias, e.type));
        } while (ps.accept(","));
        ps.end();
        return out;
    }

    /** Orders two non-null values: numbers by value, dates by time, else as text. */
    public static int compare(Object a, Object b) {
        if (a instanceof Number || b instanceof Number) return big(a).compareTo(big(b));
        if (a instanceof Date || b instanceof Date) return Long.compare(date(a).getTime(), date(b).getTime());
        return a.toString().compareTo(b.toString());
    }

    /** A grouping/distinct key of a value: equal numbers and equal instants give equal keys. */
    public static Object key(Object v) {
        if (v instanceof Number) return big(v).stripTrailingZeros();
        if (v instanceof Date) return ((Date) v).getTime();
        return v;
    }

    private static BigDecimal big(Object v) {
        return (BigDecimal) DataType.convertValue(DataType.BigDecimalType, v);
    }

    private static Date date(Object v) {
        return (Date) DataType.convertValue(DataType.DateType, v);
    }

    private static final class Parser {
        final List<String> toks = new ArrayList<>();
        final RowMeta meta;
        final String text;
        int p;

        Parser(String text, RowMeta meta) {
            this.text = text;
            this.meta = meta;
            Matcher m = TOKEN.matcher(text);
            int at = 0;
            while (!text.substring(at).isBlank()) {
                if (!m.region(at, text.length()).lookingAt()) throw error("unexpected character at " + at);
                toks.add(m.group(1));
                at = m.end();
            }
        }

        IllegalArgumentException error(String what) {
            return new IllegalArgumentException("Expression '" + text + "': " + what);
        }

        String peek() {
            return p < toks.size() ? toks.get(p) : null;
        }

        String next() {
            if (p >= toks.size()) throw error("unexpected end");
            return toks.get(p++);
        }

        boolean accept(String t) {
            if (!t.equals(peek())) return false;
            p++;
            return true;
        }

        boolean kw(String word) {
            if (!word.equalsIgnoreCase(peek())) return false;
            p++;
            return true;
        }

        void expect(String t) {
            if (!t.equalsIgnoreCase(next())) throw error("expected " + t);
        }

        void end() {
            if (p < toks.size()) throw error("unexpected " + toks.get(p));
        }

        Expr or() {
            Expr l = and();
            while (kw("or")) {
                Expr a = l, b = and();
                l = new Expr("or", DataType.BooleanType, r -> {
                    Object u = a.fn.apply(r), v = b.fn.apply(r);
                    if (Boolean.TRUE.equals(u) || Boolean.TRUE.equals(v)) return true;
                    return u == null || v == null ? null : false;
                });
            }
            return l;
        }

        Expr and() {
            Expr l = not();
            while (kw("and")) {
                Expr a = l, b = not();
                l = new Expr("and", DataType.BooleanType, r -> {
                    Object u = a.fn.apply(r), v = b.fn.apply(r);
                    if (Boolean.FALSE.equals(u) || Boolean.FALSE.equals(v)) return false;
                    return u == null || v == null ? null : true;
                });
            }
            return l;
        }

        Expr not() {
            if (!kw("not")) return cmp();
            Expr e = not();
            return new Expr("not", DataType.BooleanType, r -> {
                Object v = e.fn.apply(r);
                return v == null ? null : !(Boolean) v;
            });
        }

        Expr cmp() {
            Expr l = add();
            if (kw("is")) {
                boolean neg = kw("not");
                expect("null");
                return new Expr("is null", DataType.BooleanType, r -> (l.fn.apply(r) == null) != neg);
            }
            String op = peek();
            if (op == null || !List.of("=", "==", "!=", "<>", "<", "<=", ">", ">=").contains(op)) return l;
            p++;
            Expr rt = add();
            return new Expr(op, DataType.BooleanType, r -> {
                Object a = l.fn.apply(r), b = rt.fn.apply(r);
                if (a == null || b == null) return null;
                int c = compare(a, b);
                switch (op) {
                    case "<": return c < 0;
                    case "<=": return c <= 0;
                    case ">": return c > 0;
                    case ">=": return c >= 0;
                    case "!=": case "<>": return c != 0;
                    default: return c == 0;
                }
            });
        }

        Expr add() {
            Expr l = mul();
            while ("+".equals(peek()) || "-".equals(peek())) l = arith(next().charAt(0), l, mul());
            return l;
        }

        Expr mul() {
            Expr l = unary();
            while ("*".equals(peek()) || "/".equals(peek())) l = arith(next().charAt(0), l, unary());
            return l;
        }

        Expr unary() {
            if (!accept("-")) return primary();
            return arith('-', new Expr("0", DataType.LongType, r -> 0L), unary());
        }

        Expr primary() {
            String t = next();
            char c = t.charAt(0);
            if (t.equals("(")) {
                Expr e = or();
                expect(")");
                return e;
            }
            if (Character.isDigit(c)) {
                Object v = t.contains(".") || t.length() > 18 ? new BigDecimal(t) : (Object) Long.valueOf(t);
                return new Expr(t, DataType.of(v), r -> v);
            }
            if (c == '\'') {
                String v = t.substring(1, t.length() - 1).replace("''", "'");
                return new Expr(t, DataType.StringType, r -> v);
            }
            if (!Character.isLetter(c) && c != '_') throw error("unexpected " + t);
            if (t.equalsIgnoreCase("null")) return new Expr(t, DataType.AnyType, r -> null);
            if (!accept("(")) return column(meta, meta.getFieldIndex(t));
            List<Expr> args = new ArrayList<>();
            if (!accept(")")) {
                do {
                    args.add(or());
                } while (accept(","));
                expect(")");
            }
            return call(t.toLowerCase(Locale.ROOT), args);
        }

        Expr call(String f, List<Expr> a) {
            int arity = f.equals("to_char") ? 2 : f.equals("date") ? 3 : 1;
            if (!List.of("to_char", "date", "month", "day").contains(f)) throw error("unknown function " + f);
            if (a.size() != arity) throw error(f + " takes " + arity + " arguments");
            return new Expr(f, f.equals("to_char") ? DataType.StringType : f.equals("date") ? DataType.DateType
                    : DataType.IntegerType, r -> {
                        Object[] v = new Object[arity];
                        for (int i = 0; i < arity; i++) {
                            v[i] = a.get(i).fn.apply(r);
                            if (v[i] == null) return null;
                        }
                        Calendar cal = Calendar.getInstance();
                        if (f.equals("date")) {
                            cal.clear();
                            cal.set(big(v[0]).intValue(), big(v[1]).intValue() - 1, big(v[2]).intValue());
                            return cal.getTime();
                        }
                        if (f.equals("to_char")) return new SimpleDateFormat(v[1].toString()).format(date(v[0]));
                        cal.setTime(date(v[0]));
                        return f.equals("month") ? cal.get(Calendar.MONTH) + 1 : cal.get(Calendar.DAY_OF_MONTH);
                    });
        }

        /** Integer op Integer stays Integer, Integer/Long stay Long, anything else and every division give BigDecimal. */
        Expr arith(char op, Expr a, Expr b) {
            boolean ints = a.type == DataType.IntegerType && b.type == DataType.IntegerType;
            boolean longs = (a.type == DataType.IntegerType || a.type == DataType.LongType)
                    && (b.type == DataType.IntegerType || b.type == DataType.LongType);
            DataType t = op == '/' || !longs ? DataType.BigDecimalType : ints ? DataType.IntegerType : DataType.LongType;
            return new Expr(a.name + op + b.name, t, r -> {
                Object u = a.fn.apply(r), v = b.fn.apply(r);
                if (u == null || v == null) return null;
                if (t != DataType.BigDecimalType) {
                    long x = big(u).longValue(), y = big(v).longValue();
                    return DataType.convertValue(t, op == '+' ? x + y : op == '-' ? x - y : x * y);
                }
                BigDecimal x = big(u), y = big(v);
                return op == '+' ? x.add(y) : op == '-' ? x.subtract(y) : op == '*' ? x.multiply(y)
                        : x.divide(y, MathContext.DECIMAL128);
            });
        }
    }
}
