// Stand-in part (not a platform API): the one expression evaluator behind DataSet.filter/addField/select,
// QFilter text, FormulaEngine and FilterBuilder scripts. Reads SQL-like text (and/or/not, = <> != < > <= >=,
// in (...), like, is [not] null, 'str', numbers, + - * /, parentheses) and Excel-like text (AND() OR() NOT()
// IF(), "str", &, functions handed in). Identifiers may be dotted paths ("material.number"); their values come
// from the vars function. Comparisons with null are false (SQL); null counts as 0 in arithmetic.
package kd.bos.stub.expr;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

public final class Expr {
    /** A compiled (sub)expression. */
    private interface Node {
        Object ev(Function<String, Object> vars, Map<String, Function<Object[], Object>> funcs);
    }

    private static final Map<String, Expr> CACHE = new ConcurrentHashMap<>();
    private static final Set<String> KEYWORDS = Set.of("AND", "OR", "NOT", "IN", "LIKE", "IS", "NULL", "TRUE", "FALSE");

    private final String text;
    private final Node root;
    private final Set<String> variables = new LinkedHashSet<>();
    // parser state
    private final List<String> toks = new ArrayList<>();
    private final List<Character> kinds = new ArrayList<>(); // N number, S string, I identifier, O operator
    private int pos;

    private Expr(String text) {
        this.text = text;
        tokenize(text);
        root = or();
        if (pos < toks.size()) {
            throw error("unexpected '" + toks.get(pos) + "'");
        }
        toks.clear();
        kinds.clear();
    }

    /** Evaluates the text; vars gives the value of a variable (null when unknown), funcs the functions by upper-case name (besides AND, OR, NOT, IF). */
    public static Object eval(String expr, Function<String, Object> vars, Map<String, Function<Object[], Object>> funcs) {
        return parse(expr).evaluate(vars, funcs);
    }

    public static Expr parse(String text) {
        Expr e = CACHE.get(text);
        if (e == null) {
            e = new Expr(text);
            if (CACHE.size() > 2000) {
                CACHE.clear();
            }
            CACHE.put(text, e);
        }
        return e;
    }

    public Object evaluate(Function<String, Object> vars, Map<String, Function<Object[], Object>> funcs) {
        return root.ev(vars, funcs);
    }

    /** The variables (identifiers that are not functions or keywords), in order of first use. */
    public List<String> variables() {
        return new ArrayList<>(variables);
    }

    // ---------------------------------------------------------------- tokenizer
    private void tokenize(String s) {
        int i = 0;
        int n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(s.charAt(i + 1)))) {
                int j = i;
                while (j < n && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) {
                    j++;
                }
                add('N', s.substring(i, j));
                i = j;
            } else if (c == '\'' || c == '"') {
                StringBuilder b = new StringBuilder();
                int j = i + 1;
                while (true) {
                    if (j >= n) {
                        throw error("unclosed string");
                    }
                    char d = s.charAt(j);
                    if (d == c) {
                        if (j + 1 < n && s.charAt(j + 1) == c) {
                            b.append(c);
                            j += 2;
                            continue;
                        }
                        break;
                    }
                    b.append(d);
                    j++;
                }
                add('S', b.toString());
                i = j + 1;
            } else if (Character.isLetter(c) || c == '_' || c == '$') {
                int j = i;
                while (j < n && (Character.isLetterOrDigit(s.charAt(j)) || "_.$".indexOf(s.charAt(j)) >= 0)) {
                    j++;
                }
                add('I', s.substring(i, j));
                i = j;
            } else {
                String two = i + 1 < n ? s.substring(i, i + 2) : "";
                if (List.of("<=", ">=", "<>", "!=", "==", "&&", "||").contains(two)) {
                    add('O', two);
                    i += 2;
                } else if ("=<>+-*/%&(),!".indexOf(c) >= 0) {
                    add('O', String.valueOf(c));
                    i++;
                } else {
                    throw error("unexpected character '" + c + "'");
                }
            }
        }
    }

    private void add(char kind, String tok) {
        kinds.add(kind);
        toks.add(tok);
    }

    // ---------------------------------------------------------------- parser
    private RuntimeException error(String msg) {
        return new IllegalArgumentException("Expression '" + text + "': " + msg);
    }

    private String peek() {
        return pos < toks.size() ? toks.get(pos) : "";
    }

    private boolean isKw(String kw) {
        return pos < toks.size() && kinds.get(pos) == 'I' && toks.get(pos).equalsIgnoreCase(kw);
    }

    private boolean accept(String tok) {
        if (pos < toks.size() && kinds.get(pos) != 'S' && (kinds.get(pos) == 'O' ? toks.get(pos).equals(tok) : isKw(tok))) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String tok) {
        if (!accept(tok)) {
            throw error("expected '" + tok + "' at '" + peek() + "'");
        }
    }

    private Node or() {
        Node l = and();
        while (accept("OR") || accept("||")) {
            Node a = l;
            Node b = and();
            l = (v, f) -> truth(a.ev(v, f)) || truth(b.ev(v, f));
        }
        return l;
    }

    private Node and() {
        Node l = not();
        while (accept("AND") || accept("&&")) {
            Node a = l;
            Node b = not();
            l = (v, f) -> truth(a.ev(v, f)) && truth(b.ev(v, f));
        }
        return l;
    }

    private Node not() {
        if (accept("NOT") || accept("!")) {
            Node a = not();
            return (v, f) -> !truth(a.ev(v, f));
        }
        return comparison();
    }

    private Node comparison() {
        Node l = additive();
        for (String op : new String[]{"<=", ">=", "<>", "!=", "==", "=", "<", ">"}) {
            if (accept(op)) {
                Node r = additive();
                return (v, f) -> {
                    Object a = l.ev(v, f);
                    Object b = r.ev(v, f);
                    if (a == null || b == null) {
                        return false;
                    }
                    // Text is ordered with String.compareTo, so case counts and 'a' = 'A' is false
                    // here, unlike Excel, where ="a"="A" gives TRUE.
                    int c = compare(a, b);
                    switch (op) {
                        case "<=": return c <= 0;
                        case ">=": return c >= 0;
                        case "<": return c < 0;
                        case ">": return c > 0;
                        case "<>": case "!=": return c != 0;
                        default: return c == 0;
                    }
                };
            }
        }
        if (accept("IS")) {
            boolean neg = accept("NOT");
            expect("NULL");
            return (v, f) -> (l.ev(v, f) == null) != neg;
        }
        boolean neg = accept("NOT");
        if (accept("IN")) {
            expect("(");
            List<Node> items = new ArrayList<>();
            while (!accept(")")) {
                if (!items.isEmpty()) {
                    expect(",");
                }
                items.add(additive());
            }
            return (v, f) -> {
                Object a = l.ev(v, f);
                if (a == null) {
                    return false;
                }
                for (Node item : items) {
                    Object b = item.ev(v, f);
                    if (b != null && compare(a, b) == 0) {
                        return !neg;
                    }
                }
                return neg;
            };
        }
        if (accept("LIKE")) {
            Node r = additive();
            return (v, f) -> {
                Object a = l.ev(v, f);
                Object b = r.ev(v, f);
                if (a == null || b == null) {
                    return false;
                }
                String regex = Pattern.quote(b.toString()).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
                return Pattern.compile(regex, Pattern.DOTALL).matcher(a.toString()).matches() != neg;
            };
        }
        if (neg) {
            throw error("expected IN or LIKE after NOT");
        }
        return l;
    }

    private Node additive() {
        Node l = multiplicative();
        while (true) {
            String op = peek();
            if (!(accept("+") || accept("-") || accept("&"))) {
                return l;
            }
            Node a = l;
            Node b = multiplicative();
            l = (v, f) -> {
                Object x = a.ev(v, f);
                Object y = b.ev(v, f);
                if (op.equals("&") || op.equals("+") && (x instanceof String && !isNumber(x) || y instanceof String && !isNumber(y))) {
                    return (x == null ? "" : str(x)) + (y == null ? "" : str(y));
                }
                return op.equals("+") ? num(x).add(num(y)) : num(x).subtract(num(y));
            };
        }
    }

    private Node multiplicative() {
        Node l = unary();
        while (true) {
            String op = peek();
            if (!(accept("*") || accept("/") || accept("%"))) {
                return l;
            }
            Node a = l;
            Node b = unary();
            l = (v, f) -> {
                BigDecimal x = num(a.ev(v, f));
                BigDecimal y = num(b.ev(v, f));
                if (op.equals("*")) {
                    return x.multiply(y);
                }
                if (y.signum() == 0) {
                    throw new ArithmeticException("Division by zero in '" + text + "'");
                }
                return op.equals("/") ? x.divide(y, MathContext.DECIMAL64) : x.remainder(y);
            };
        }
    }

    private Node unary() {
        if (accept("-")) {
            Node a = unary();
            return (v, f) -> {
                Object x = a.ev(v, f);
                if (x instanceof Integer) {
                    return -(Integer) x;
                }
                return x instanceof Long ? (Object) (-(Long) x) : num(x).negate();
            };
        }
        if (accept("+")) {
            return unary();
        }
        return primary();
    }

    private Node primary() {
        if (pos >= toks.size()) {
            throw error("unexpected end");
        }
        char kind = kinds.get(pos);
        String tok = toks.get(pos);
        if (kind == 'N') {
            pos++;
            BigDecimal d = new BigDecimal(tok);
            Object val = tok.contains(".") || d.toBigInteger().bitLength() > 63 ? d : d.toBigInteger().bitLength() < 32 ? (Object) d.intValue() : (Object) d.longValue();
            return (v, f) -> val;
        }
        if (kind == 'S') {
            pos++;
            return (v, f) -> tok;
        }
        if (accept("(")) {
            Node e = or();
            expect(")");
            return e;
        }
        if (kind != 'I') {
            throw error("unexpected '" + tok + "'");
        }
        pos++;
        String up = tok.toUpperCase();
        if ("(".equals(peek()) && kinds.get(pos) == 'O') {
            pos++;
            List<Node> args = new ArrayList<>();
            while (!accept(")")) {
                if (!args.isEmpty()) {
                    expect(",");
                }
                args.add(or());
            }
            return call(up, args);
        }
        switch (up) {
            case "NULL": return (v, f) -> null;
            case "TRUE": return (v, f) -> Boolean.TRUE;
            case "FALSE": return (v, f) -> Boolean.FALSE;
            default:
                if (KEYWORDS.contains(up)) {
                    throw error("unexpected '" + tok + "'");
                }
                variables.add(tok);
                return (v, f) -> v.apply(tok);
        }
    }

    private Node call(String name, List<Node> args) {
        switch (name) {
            case "IF":
                if (args.size() < 2 || args.size() > 3) {
                    throw error("IF takes 2 or 3 arguments");
                }
                return (v, f) -> truth(args.get(0).ev(v, f)) ? args.get(1).ev(v, f)
                        : args.size() > 2 ? args.get(2).ev(v, f) : Boolean.FALSE;
            case "AND":
                return (v, f) -> args.stream().allMatch(a -> truth(a.ev(v, f)));
            case "OR":
                return (v, f) -> args.stream().anyMatch(a -> truth(a.ev(v, f)));
            case "NOT":
                if (args.size() != 1) {
                    throw error("NOT takes 1 argument");
                }
                return (v, f) -> !truth(args.get(0).ev(v, f));
            default:
                return (v, f) -> {
                    Function<Object[], Object> fn = f.get(name);
                    if (fn == null) {
                        throw error("unknown function " + name);
                    }
                    return fn.apply(args.stream().map(a -> a.ev(v, f)).toArray());
                };
        }
    }

    // ---------------------------------------------------------------- values
    private static BigDecimal num(Object o) {
        BigDecimal d = toDecimal(o);
        return d == null ? BigDecimal.ZERO : d;
    }

    private static boolean isNumber(Object o) {
        try {
            new BigDecimal(o.toString().trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static String str(Object o) {
        return o instanceof BigDecimal ? ((BigDecimal) o).stripTrailingZeros().toPlainString() : o.toString();
    }

    private static Object plain(Object o) {
        return o instanceof DynamicObject ? ((DynamicObject) o).getPkValue() : o;
    }

    /** Number, numeric string, boolean or DynamicObject (its pk) as a BigDecimal; null for null/blank. */
    public static BigDecimal toDecimal(Object o) {
        o = plain(o);
        if (o == null || o instanceof String && ((String) o).isBlank()) {
            return null;
        }
        if (o instanceof BigDecimal) {
            return (BigDecimal) o;
        }
        if (o instanceof Boolean) {
            return (Boolean) o ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (o instanceof Integer || o instanceof Long || o instanceof Short || o instanceof Byte) {
            return BigDecimal.valueOf(((Number) o).longValue());
        }
        if (o instanceof Number) {
            return new BigDecimal(o.toString());
        }
        try {
            return new BigDecimal(o.toString().trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not a number: '" + o + "'");
        }
    }

    /** Boolean value: booleans, non-zero numbers, "true"/"1"; null is false. */
    public static boolean truth(Object o) {
        o = plain(o);
        if (o == null) {
            return false;
        }
        if (o instanceof Boolean) {
            return (Boolean) o;
        }
        if (o instanceof Number) {
            return toDecimal(o).signum() != 0;
        }
        String s = o.toString().trim();
        return s.equalsIgnoreCase("true") || s.equals("1");
    }

    /** Orders two non-null values: numbers numerically (also against numeric strings), dates (also against
     * 'yyyy-MM-dd[ HH:mm:ss]' text), booleans, otherwise as text. */
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(truth(a), truth(b));
        }
        if (a instanceof Date || b instanceof Date) {
            return Long.compare(millis(a), millis(b));
        }
        if ((a instanceof Number || b instanceof Number) && isNumber(a) && isNumber(b)) {
            return toDecimal(a).compareTo(toDecimal(b));
        }
        return a.toString().compareTo(b.toString());
    }

    private static long millis(Object o) {
        if (o instanceof Date) {
            return ((Date) o).getTime();
        }
        if (o instanceof Number) {
            return ((Number) o).longValue();
        }
        String s = o.toString().trim();
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date: '" + s + "'");
        }
    }
}
