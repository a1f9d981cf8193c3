// Stand-in for the host platform's filter-grid condition (kd.bos.entity.filter); not the real platform.
// JSON form: {"filterRow":[SimpleFilterRow...]}; an empty list means no condition.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition {
    private List<SimpleFilterRow> filterRow = new ArrayList<>();

    public List<SimpleFilterRow> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<SimpleFilterRow> filterRow) {
        this.filterRow = filterRow == null ? new ArrayList<>() : filterRow;
    }
}
