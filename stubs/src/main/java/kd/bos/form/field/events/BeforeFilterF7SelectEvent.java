// Stand-in for the host platform's event before a lookup opens from a filter grid (kd.bos.form.field.events); not the real platform.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BeforeFilterF7SelectEvent extends EventObject {
    private final String fieldName;
    private final String refEntityId;
    private final List<QFilter> customQFilters = new ArrayList<>();
    private boolean cancel;

    public BeforeFilterF7SelectEvent(Object source, String fieldName, String refEntityId) {
        super(source);
        this.fieldName = fieldName;
        this.refEntityId = refEntityId;
    }

    public String getFieldName() { return fieldName; }

    public String getRefEntityId() { return refEntityId; }

    public List<QFilter> getCustomQFilters() { return customQFilters; }

    public void addCustomQFilter(QFilter filter) { customQFilters.add(filter); }

    public boolean isCancel() { return cancel; }

    public void setCancel(boolean cancel) { this.cancel = cancel; }
}
