// Stand-in for the host platform's init event of a list's filter container (kd.bos.form.events); not the real platform.
package kd.bos.form.events;

import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitEvent {
    private final List<FilterColumn> commonFilterColumns;

    public FilterContainerInitEvent(List<FilterColumn> commonFilterColumns) { this.commonFilterColumns = commonFilterColumns; }

    public List<FilterColumn> getCommonFilterColumns() { return commonFilterColumns; }
}
