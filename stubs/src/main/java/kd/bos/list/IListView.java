// Stand-in for the host platform's list view (kd.bos.list.IListView); not the real platform.
package kd.bos.list;

import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    ControlFilters getControlFilters();
}
