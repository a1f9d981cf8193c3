// Stand-in for the host platform's filter of a list to show (kd.bos.list); not the real platform.
package kd.bos.list;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {
    private QFilter filter;

    public QFilter getFilter() { return filter; }

    public void setFilter(QFilter filter) { this.filter = filter; }
}
