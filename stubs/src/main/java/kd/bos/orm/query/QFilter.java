// Stand-in for the host platform's query filter (kd.bos API): "property op value", with and/or
// appended to the receiver (evaluated left to right). toString() gives text that QFilter.of reads
// back; a property that is no field (such as "1") stands for itself, so "1=1" is always true.
// The stand-in evaluates filters in memory (test). Not the real platform.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.stub.data.Values;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property == null ? null : property.trim();
        this.cp = cp == null ? "=" : cp.trim().toLowerCase().replaceAll("\\s+", " ");
        this.value = value;
    }

    /**
     * The isExpressValue flag is ignored here, so value is always taken as a literal; in the
     * platform, a true flag makes value an expression, such as another field.
     */
    public QFilter(String property, String cp, Object value, boolean isExpressValue) {
        this(property, cp, value);
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter f) {
        if (f != null) {
            nests.add(new Object[]{"AND", f});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter f) {
        if (f != null) {
            nests.add(new Object[]{"OR", f});
        }
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public QFilter copy() {
        QFilter c = new QFilter(property, cp, value);
        for (Object[] n : nests) {
            c.nests.add(new Object[]{n[0], ((QFilter) n[1]).copy()});
        }
        return c;
    }

    /** Every property path this filter names (stand-in). */
    public List<String> properties() {
        List<String> l = new ArrayList<>();
        l.add(property);
        for (Object[] n : nests) {
            l.addAll(((QFilter) n[1]).properties());
        }
        return l;
    }

    /** Evaluates the filter; vars gives a path's value (a Collection for several values). */
    public boolean test(Function<String, Object> vars) {
        boolean r = self(vars);
        for (Object[] n : nests) {
            r = "AND".equals(n[0]) ? r && ((QFilter) n[1]).test(vars) : r || ((QFilter) n[1]).test(vars);
        }
        return r;
    }

    private boolean self(Function<String, Object> vars) {
        Object v;
        if (property.matches("-?\\d+(\\.\\d+)?")) {
            v = new BigDecimal(property);
        } else if (property.startsWith("'") && property.endsWith("'") && property.length() > 1) {
            v = property.substring(1, property.length() - 1);
        } else {
            v = vars.apply(property);
        }
        if (v instanceof Collection && !cp.contains("in")) {
            for (Object x : (Collection<?>) v) {
                if (one(x)) {
                    return true;
                }
            }
            return cp.startsWith("not") || cp.equals("!=") || cp.equals("<>") ? ((Collection<?>) v).isEmpty() : false;
        }
        if (v instanceof Collection) {
            boolean any = false;
            for (Object x : (Collection<?>) v) {
                any |= inList(x);
            }
            return cp.startsWith("not") ? !any : any;
        }
        return one(v);
    }

    private boolean inList(Object x) {
        if (value == null) {
            return false;
        }
        for (Object e : Values.items(value)) {
            if (Values.eq(x, e)) {
                return true;
            }
        }
        return false;
    }

    private boolean one(Object v) {
        boolean empty = v == null || "".equals(v) || v instanceof kd.bos.dataentity.entity.LocaleString && "".equals(v.toString());
        switch (cp) {
            case "is null":
                return empty;
            case "is not null":
                return !empty;
            case "in":
                return inList(v);
            case "not in":
                return !inList(v);
            case "like":
            case "not like":
            case "ftlike":
                boolean m = v != null && Pattern.compile(likeRegex(String.valueOf(value)), Pattern.DOTALL)
                        .matcher(Values.str(v)).matches();
                return cp.equals("not like") ? !m : m;
            default:
        }
        if (value == null) {
            return cp.equals("=") ? empty : (cp.equals("!=") || cp.equals("<>")) && !empty;
        }
        if (v == null) {
            return cp.equals("!=") || cp.equals("<>");
        }
        int c = Values.compare(v, value);
        switch (cp) {
            case "=":
                return c == 0;
            case "!=":
            case "<>":
                return c != 0;
            case ">":
                return c > 0;
            case ">=":
                return c >= 0;
            case "<":
                return c < 0;
            case "<=":
                return c <= 0;
            default:
                throw new IllegalArgumentException("unknown filter operator: " + cp);
        }
    }

    private static String likeRegex(String s) {
        StringBuilder sb = new StringBuilder();
        for (char ch : s.toCharArray()) {
            sb.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
        }
        return sb.toString();
    }

    private static String literal(Object v) {
        if (v == null) {
            return "null";
        }
        if (v instanceof Number || v instanceof Boolean) {
            return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
        }
        if (v instanceof Date) {
            return "'" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v) + "'";
        }
        if (v instanceof Collection || v.getClass().isArray()) {
            List<String> l = new ArrayList<>();
            for (Object x : Values.items(v)) {
                l.add(literal(x));
            }
            return "(" + String.join(",", l) + ")";
        }
        return "'" + Values.str(v).replace("'", "''") + "'";
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(property).append(' ').append(cp.toUpperCase());
        if (!cp.contains("null")) {
            Object v = value;
            if (cp.contains("in") && (v == null || !(v instanceof Collection || v.getClass().isArray()))) {
                v = v == null ? new ArrayList<>() : java.util.Collections.singletonList(v);
            }
            sb.append(' ').append(literal(v));
        }
        boolean or = false;
        for (Object[] n : nests) {
            if (or && "AND".equals(n[0])) {
                sb.insert(0, '(').append(')');
            }
            or |= "OR".equals(n[0]);
            sb.append(' ').append(n[0]).append(" (").append(n[1]).append(')');
        }
        return sb.toString();
    }

    /** Reads filter text: "a = 'x' AND (b IN (1,2) OR c IS NULL)"; '?' takes the next parameter. */
    public static QFilter of(String text, Object... params) {
        return new Parser(text, params).parse();
    }

    private static final class Parser {
        private final List<String> toks = new ArrayList<>();
        private final Object[] params;
        private int pos;
        private int param;

        Parser(String s, Object[] params) {
            this.params = params;
            java.util.regex.Matcher m = Pattern.compile("\\s*('(?:[^']|'')*'|<>|!=|>=|<=|=|<|>|\\(|\\)|,|\\?|[^\\s()=<>!,']+)").matcher(s);
            int at = 0;
            while (at < s.length() && m.find(at) && m.start() == at) {
                toks.add(m.group(1));
                at = m.end();
            }
            if (s.substring(at).trim().length() > 0) {
                throw new IllegalArgumentException("cannot read filter: " + s);
            }
        }

        private String peek() {
            return pos < toks.size() ? toks.get(pos) : "";
        }

        private boolean take(String word) {
            if (peek().equalsIgnoreCase(word)) {
                pos++;
                return true;
            }
            return false;
        }

        QFilter parse() {
            QFilter f = or();
            if (pos != toks.size()) {
                throw new IllegalArgumentException("cannot read filter at '" + peek() + "': " + toks);
            }
            return f;
        }

        private QFilter or() {
            QFilter f = and();
            while (take("or")) {
                f = f.or(and());
            }
            return f;
        }

        private QFilter and() {
            QFilter f = term();
            while (take("and")) {
                f = f.and(term());
            }
            return f;
        }

        private QFilter term() {
            if (take("(")) {
                QFilter f = or();
                if (!take(")")) {
                    throw new IllegalArgumentException("missing ) in filter " + toks);
                }
                return f;
            }
            String prop = toks.get(pos++);
            String op = toks.get(pos++).toLowerCase();
            if (op.equals("not") || op.equals("is")) {
                op = op + " " + toks.get(pos++).toLowerCase();
                if (op.equals("is not")) {
                    op = op + " " + toks.get(pos++).toLowerCase();
                }
            }
            if (op.contains("null")) {
                return new QFilter(prop, op, null);
            }
            if (take("(")) {
                List<Object> l = new ArrayList<>();
                while (!take(")")) {
                    take(",");
                    if (!peek().equals(")")) {
                        l.add(value());
                    }
                }
                return new QFilter(prop, op, l);
            }
            return new QFilter(prop, op, value());
        }

        private Object value() {
            String t = toks.get(pos++);
            if (t.equals("?")) {
                return params[param++];
            }
            if (t.startsWith("'")) {
                return t.substring(1, t.length() - 1).replace("''", "'");
            }
            if (t.equalsIgnoreCase("null")) {
                return null;
            }
            if (t.equalsIgnoreCase("true") || t.equalsIgnoreCase("false")) {
                return Boolean.valueOf(t);
            }
            if (t.matches("-?\\d+")) {
                return t.length() > 18 ? (Object) new BigDecimal(t) : (Object) Long.parseLong(t);
            }
            return t.matches("-?\\d*\\.\\d+") ? new BigDecimal(t) : t;
        }
    }
}
