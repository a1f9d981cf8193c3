// Stand-in for the host platform's filter condition grid (kd.bos.form.control.FilterGrid); not the real platform.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.stub.form.FormView;

public class FilterGrid extends Control {
    private String entityNumber;
    private List<Map<String, Object>> filterColumns = new ArrayList<>();
    private FilterCondition condition = new FilterCondition();
    private final List<BeforeFilterF7SelectListener> f7Listeners = new ArrayList<>();

    public FilterGrid(String key, FormView view) { super(key, view); }

    public void SetValue(FilterCondition condition) {
        this.condition = condition == null ? new FilterCondition() : condition;
    }

    public FilterGridState getFilterGridState() { return new FilterGridState(condition); }

    public String getEntityNumber() { return entityNumber; }

    public void setEntityNumber(String entityNumber) { this.entityNumber = entityNumber; }

    public List<Map<String, Object>> getFilterColumns() { return filterColumns; }

    public void setFilterColumns(List<Map<String, Object>> filterColumns) { this.filterColumns = filterColumns; }

    public void addBeforeF7SelectListener(BeforeFilterF7SelectListener listener) { f7Listeners.add(listener); }

    public List<BeforeFilterF7SelectListener> getF7Listeners() { return f7Listeners; }

    public static class FilterGridState {
        private final FilterCondition filterCondition;

        public FilterGridState(FilterCondition filterCondition) { this.filterCondition = filterCondition; }

        public FilterCondition getFilterCondition() { return filterCondition; }
    }
}
