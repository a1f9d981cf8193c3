// Stand-in internal (not a platform API): the form host of the runner. Keeps the open forms (the
// last opened on top), opens forms and lists with the plug-ins their metadata binds (C1 "plugins",
// "listPlugins") in the host's event order, and collects what the views did as printed lines.
package kd.bos.stub.form;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerInitEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.plugin.AbstractListPlugin;

public class Host {
    private final StringBuilder out = new StringBuilder();
    private final Deque<FormView> stack = new ArrayDeque<>();

    public void print(String line) {
        out.append(line).append('\n');
    }

    /** The lines printed so far (and forgets them). */
    public String take() {
        String s = out.toString();
        out.setLength(0);
        return s;
    }

    /** The form the user acts on (the last opened that is still open), or null. */
    public FormView current() {
        return stack.peek();
    }

    public Deque<FormView> views() {
        return stack;
    }

    /** Closes every open form. */
    public void reset() {
        stack.clear();
    }

    /**
     * Opens a bill/base form (new when pk is null, else the saved record) and fires registerListener,
     * afterCreateNewData (new only; the model is still initialising, so its writes raise no
     * propertyChanged), beforeBindData, afterBindData.
     */
    public FormView openForm(String formId, Object pk, FormShowParameter param, FormView parent) {
        FormView v = new FormView(this, formId, false, param, parent);
        if (param == null) {
            v.getFormShowParameter().setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
            ((BillShowParameter) v.getFormShowParameter()).setPkId(pk);
        }
        if (pk != null) {
            v.load(pk);
        }
        stack.push(v);
        v.note("opened form " + formId + (pk == null ? " (new)" : " pk=" + pk) + " plug-ins " + v.pluginNames());
        v.each(p -> p.registerListener(new EventObject(v)));
        if (pk == null) {
            v.newData();
        }
        v.each(p -> p.beforeBindData(new EventObject(v)));
        v.each(p -> p.afterBindData(new EventObject(v)));
        return v;
    }

    /** Opens a list with its list plug-ins: registerListener, filterContainerInit. */
    public FormView openList(String formId, FormShowParameter param, FormView parent) {
        FormView v = new FormView(this, formId, true, param, parent);
        stack.push(v);
        v.note("opened list " + formId + " plug-ins " + v.pluginNames());
        v.each(p -> p.registerListener(new EventObject(v)));
        List<FilterColumn> cols = v.commonFilterColumns();
        FilterContainerInitArgs args = new FilterContainerInitArgs(new FilterContainerInitEvent(cols));
        v.each(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).filterContainerInit(args);
            }
        });
        for (FilterColumn c : cols) {
            if (!c.getDefaultValues().isEmpty()) {
                v.note("filter " + c.getFieldName() + " defaults to " + c.getDefaultValues());
            }
        }
        return v;
    }

    void closed(FormView v) {
        stack.remove(v);
    }

    static AbstractFormPlugin newPlugin(String className) {
        try {
            return (AbstractFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create plug-in " + className + ": " + e, e);
        }
    }
}
