// Stand-in part (not a platform API): the in-memory kd.bos.algo.DataSet and its factory (contract C3).
// All work is done eagerly on lists of Object[]; expressions go through kd.bos.stub.expr.Expr.
package kd.bos.stub.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.stub.expr.Expr;

public final class DataSets implements DataSet {
    private static final Pattern ALIAS = Pattern.compile("(?is)^(.+?)\\s+as\\s+([\\w.$]+)$");
    private static final Pattern SHORT_ALIAS = Pattern.compile("(?s)^([\\w.$]+|'[^']*')\\s+([\\w.$]+)$");

    private final RowMeta meta;
    private final List<Object[]> rows;
    private int cursor;

    private DataSets(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    /** A data set with these columns and rows (each row's values in column order). */
    public static DataSet create(String[] fieldNames, List<Object[]> rows) {
        return new DataSets(new RowMeta(fieldNames), new ArrayList<>(rows));
    }

    private List<Object[]> rest() {
        List<Object[]> r = new ArrayList<>(rows.subList(cursor, rows.size()));
        cursor = rows.size();
        return r;
    }

    private Function<String, Object> vars(Object[] row) {
        return name -> row[meta.getFieldIndex(name)];
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new ArrayRow(meta, rows.get(cursor++));
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            public boolean hasNext() {
                return DataSets.this.hasNext();
            }

            public Row next() {
                return DataSets.this.next();
            }
        };
    }

    @Override
    public DataSet copy() {
        return new DataSets(meta, new ArrayList<>(rows.subList(cursor, rows.size())));
    }

    @Override
    public DataSet union(DataSet other) {
        if (other.getRowMeta().getFieldCount() != meta.getFieldCount()) {
            throw new IllegalArgumentException("union: columns differ: " + meta + " / " + other.getRowMeta());
        }
        List<Object[]> r = rest();
        while (other.hasNext()) {
            r.add(((ArrayRow) other.next()).values());
        }
        return new DataSets(meta, r);
    }

    @Override
    public DataSet filter(String condition) {
        Expr e = Expr.parse(condition);
        List<Object[]> r = new ArrayList<>();
        for (Object[] row : rest()) {
            if (Expr.truth(e.evaluate(vars(row), Map.of()))) {
                r.add(row);
            }
        }
        return new DataSets(meta, r);
    }

    @Override
    public DataSet addField(String expression, String alias) {
        return addFields(new String[]{expression}, new String[]{alias});
    }

    @Override
    public DataSet addFields(String[] expressions, String[] aliases) {
        String[] names = Arrays.copyOf(meta.getFieldNames(), meta.getFieldCount() + aliases.length);
        System.arraycopy(aliases, 0, names, meta.getFieldCount(), aliases.length);
        return project(expressions, names, true);
    }

    @Override
    public DataSet select(String... items) {
        List<String> exprs = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (String item : items) {
            for (String part : splitTop(item)) {
                Matcher m = ALIAS.matcher(part.trim());
                boolean aliased = m.matches() || (m = SHORT_ALIAS.matcher(part.trim())).matches();
                exprs.add(aliased ? m.group(1).trim() : part.trim());
                names.add(aliased ? m.group(2) : part.trim());
            }
        }
        return project(exprs.toArray(new String[0]), names.toArray(new String[0]), false);
    }

    /** New rows from the expressions (appended to the old values when keep is set). */
    private DataSet project(String[] expressions, String[] names, boolean keep) {
        Expr[] es = Arrays.stream(expressions).map(Expr::parse).toArray(Expr[]::new);
        int base = keep ? meta.getFieldCount() : 0;
        List<Object[]> r = new ArrayList<>();
        for (Object[] row : rest()) {
            Object[] out = keep ? Arrays.copyOf(row, names.length) : new Object[names.length];
            Function<String, Object> v = vars(row);
            for (int i = 0; i < es.length; i++) {
                int idx = meta.getFieldIndex(expressions[i].trim(), false);
                out[base + i] = idx >= 0 ? row[idx] : es[i].evaluate(v, Map.of());
            }
            r.add(out);
        }
        return new DataSets(new RowMeta(names), r);
    }

    /** Splits at commas outside parentheses and quotes. */
    private static List<String> splitTop(String s) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        char quote = 0;
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (quote != 0) {
                quote = c == quote ? 0 : quote;
            } else if (c == '\'' || c == '"') {
                quote = c;
            } else if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (c == ',' && depth == 0) {
                parts.add(s.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(s.substring(start));
        return parts;
    }

    @Override
    public DataSet removeFields(String... fields) {
        List<String> drop = Arrays.asList(fields);
        List<String> keep = new ArrayList<>();
        for (String name : meta.getFieldNames()) {
            if (drop.stream().noneMatch(name::equalsIgnoreCase)) {
                keep.add(name);
            }
        }
        return select(keep.toArray(new String[0]));
    }

    @Override
    public DataSet orderBy(String[] items) {
        Comparator<Object[]> cmp = (a, b) -> 0;
        for (String item : items) {
            if (item == null || item.isBlank()) {
                continue;
            }
            String[] p = item.trim().split("\\s+");
            int idx = meta.getFieldIndex(p[0]);
            boolean desc = p.length > 1 && p[1].equalsIgnoreCase("desc");
            Comparator<Object[]> c = (a, b) -> a[idx] == null ? (b[idx] == null ? 0 : -1)
                    : b[idx] == null ? 1 : Expr.compare(a[idx], b[idx]);
            cmp = cmp.thenComparing(desc ? c.reversed() : c);
        }
        List<Object[]> r = rest();
        r.sort(cmp);
        return new DataSets(meta, r);
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        List<String> sums = new ArrayList<>();
        return new GroupbyDataSet() {
            public GroupbyDataSet sum(String field) {
                sums.add(field);
                return this;
            }

            public DataSet finish() {
                int[] keys = Arrays.stream(fields).mapToInt(meta::getFieldIndex).toArray();
                int[] vals = sums.stream().mapToInt(meta::getFieldIndex).toArray();
                Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
                for (Object[] row : rest()) {
                    List<Object> key = new ArrayList<>();
                    for (int k : keys) {
                        key.add(row[k]);
                    }
                    Object[] g = groups.computeIfAbsent(key, x -> {
                        Object[] o = Arrays.copyOf(key.toArray(), keys.length + vals.length);
                        Arrays.fill(o, keys.length, o.length, BigDecimal.ZERO);
                        return o;
                    });
                    for (int i = 0; i < vals.length; i++) {
                        BigDecimal v = Expr.toDecimal(row[vals[i]]);
                        g[keys.length + i] = v == null ? g[keys.length + i] : ((BigDecimal) g[keys.length + i]).add(v);
                    }
                }
                String[] names = Arrays.copyOf(fields, fields.length + sums.size());
                for (int i = 0; i < sums.size(); i++) {
                    names[fields.length + i] = sums.get(i);
                }
                return new DataSets(new RowMeta(names), new ArrayList<>(groups.values()));
            }
        };
    }

    @Override
    public DataSet map(MapFunction function) {
        List<Object[]> r = new ArrayList<>();
        for (Object[] row : rest()) {
            r.add(function.map(new ArrayRow(meta, row.clone())));
        }
        return new DataSets(function.getResultRowMeta(), r);
    }

    @Override
    public void close() {
        cursor = rows.size();
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder(meta.toString());
        for (int i = cursor; i < rows.size(); i++) {
            b.append('\n').append(Arrays.toString(rows.get(i)));
        }
        return b.toString();
    }
}
