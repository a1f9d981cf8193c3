// Stand-in for the host platform's conversion-rule condition (kd.bos.entity.botp); not the real platform.
// JSON: {"expression":"qty > 0", "filterCondition":{"filterRow":[...]}}; both parts optional. In a field
// mapping's formula_tag the expression alone is the formula (or a field path).
package kd.bos.entity.botp;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;

public class CRCondition {
    private String expression;
    private FilterCondition filterCondition;

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }

    /** The whole condition as one formula: the filter rows' script AND the expression; "" when both are empty. */
    public String buildFullFormula(MainEntityType entityType) {
        String script = "";
        if (filterCondition != null && !filterCondition.getFilterRow().isEmpty()) {
            FilterBuilder builder = new FilterBuilder(entityType, filterCondition);
            builder.buildFilter(false);
            script = builder.buildFilterScript()[0];
        }
        String expr = expression == null ? "" : expression.trim();
        if (script.isEmpty() || expr.isEmpty()) {
            return script.isEmpty() ? expr : script;
        }
        return "(" + script + ") AND (" + expr + ")";
    }
}
