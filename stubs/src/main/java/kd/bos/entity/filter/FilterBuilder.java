// Stand-in for the host platform's filter-condition compiler (kd.bos.entity.filter); not the real platform.
// Turns a FilterCondition into a QFilter (each row a QFilter(field, op, value), joined by the rows' logic and
// brackets, AND before OR) and into a formula script for kd.bos.formula.FormulaEngine. Field paths are checked
// against the entity type.
package kd.bos.entity.filter;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * Builds in one pass over the rows a token list of brackets, "and"/"or" and one QFilter per row,
 * plus the matching script text. getQFilter then reads that list from the shared cursor pos
 * through or, and and term, and hands out a copy of each stored term. Both getters call
 * buildFilter first when it has not run yet. An unknown compareType, a blank field name, a field
 * whose path has no prefix known to the entity type, or brackets that do not pair up each throw
 * IllegalArgumentException.
 */
public class FilterBuilder {
    private final MainEntityType entityType;
    private final FilterCondition condition;
    private List<Object> tokens; // "(", ")", "and", "or" and QFilter terms
    private String script;
    private int pos;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition == null ? new FilterCondition() : condition;
    }

    public void buildFilter() {
        buildFilter(true);
    }

    /** Builds the QFilter and the script (the flag is accepted; both are always built). */
    public void buildFilter(boolean flag) {
        tokens = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        List<SimpleFilterRow> rows = condition.getFilterRow();
        for (int i = 0; i < rows.size(); i++) {
            SimpleFilterRow row = rows.get(i);
            String field = checkField(row.getFieldName());
            String op = row.getCompareType() == null ? "=" : row.getCompareType().trim().toLowerCase();
            List<Object> values = row.getValue() == null ? new ArrayList<>() : row.getValue();
            Object value = values.isEmpty() ? null : values.get(0);
            String term;
            switch (op) {
                case "in":
                case "not in":
                    value = values;
                    term = field + " " + op + " (" + values.stream().map(FilterBuilder::literal).collect(Collectors.joining(", ")) + ")";
                    break;
                case "is null":
                case "is not null":
                    value = null;
                    term = field + " " + op;
                    break;
                case "like":
                case "not like":
                    value = value == null ? "%" : value.toString().contains("%") ? value : "%" + value + "%";
                    term = field + " " + op + " " + literal(value);
                    break;
                case "=": case "<>": case "!=": case ">": case ">=": case "<": case "<=":
                    term = field + " " + op + " " + literal(value);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown compareType '" + row.getCompareType() + "' in filter row of " + field);
            }
            for (char c : nz(row.getLeftBracket()).toCharArray()) {
                if (c == '(') {
                    tokens.add("(");
                    text.append('(');
                }
            }
            tokens.add(new QFilter(field, op, value));
            text.append(term);
            for (char c : nz(row.getRightBracket()).toCharArray()) {
                if (c == ')') {
                    tokens.add(")");
                    text.append(')');
                }
            }
            if (i < rows.size() - 1) {
                String logic = "or".equalsIgnoreCase(nz(row.getLogic()).trim()) ? "or" : "and";
                tokens.add(logic);
                text.append(' ').append(logic.toUpperCase()).append(' ');
            }
        }
        script = text.toString();
    }

    /** The built filter; a filter that is always true (1 = 1) when the condition has no rows. */
    public QFilter getQFilter() {
        if (tokens == null) {
            buildFilter();
        }
        if (tokens.isEmpty()) {
            return new QFilter("1", "=", 1);
        }
        pos = 0;
        QFilter q = or();
        if (pos != tokens.size()) {
            throw new IllegalArgumentException("Unbalanced brackets in filter condition: " + script);
        }
        return q;
    }

    /** [0] = the condition as a formula, e.g. "material.number = 'M01' AND qty > 5" ("" when empty). */
    public String[] buildFilterScript() {
        if (script == null) {
            buildFilter();
        }
        return new String[]{script};
    }

    private QFilter or() {
        QFilter q = and();
        while (pos < tokens.size() && "or".equals(tokens.get(pos))) {
            pos++;
            q = q.or(and());
        }
        return q;
    }

    private QFilter and() {
        QFilter q = term();
        while (pos < tokens.size() && "and".equals(tokens.get(pos))) {
            pos++;
            q = q.and(term());
        }
        return q;
    }

    private QFilter term() {
        Object t = pos < tokens.size() ? tokens.get(pos++) : null;
        if ("(".equals(t)) {
            QFilter q = or();
            if (pos >= tokens.size() || !")".equals(tokens.get(pos++))) {
                throw new IllegalArgumentException("Unbalanced brackets in filter condition: " + script);
            }
            return q;
        }
        if (!(t instanceof QFilter)) {
            throw new IllegalArgumentException("Malformed filter condition: " + script);
        }
        return ((QFilter) t).copy();
    }

    /** The field path, checked against the entity: "material", "material.number", "entryentity.qty"... */
    private String checkField(String field) {
        if (field == null || field.isBlank()) {
            throw new IllegalArgumentException("Filter row without fieldName");
        }
        field = field.trim();
        if (entityType == null || field.equals("id") || field.startsWith("id.")) {
            return field;
        }
        String path = field;
        while (entityType.findProperty(path) == null) {
            int dot = path.lastIndexOf('.');
            if (dot < 0) {
                throw new IllegalArgumentException("Filter field '" + field + "' is not a field of " + entityType.getName());
            }
            path = path.substring(0, dot);
        }
        return field;
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private static String literal(Object v) {
        if (v == null) {
            return "null";
        }
        if (v instanceof Number) {
            return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
        }
        if (v instanceof Boolean) {
            return v.toString();
        }
        String s = v instanceof Date ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v) : v.toString();
        return "'" + s.replace("'", "''") + "'";
    }
}
