// Stand-in for the host platform's control of a form (kd.bos.form.control.Control); not the real platform.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.plugin.IFormPlugin;
import kd.bos.stub.form.FormView;

public class Control {
    protected final String key;
    protected final FormView view;
    private final List<IFormPlugin> clickListeners = new ArrayList<>();

    public Control(String key, FormView view) {
        this.key = key;
        this.view = view;
    }

    public String getKey() { return key; }

    /** Stand-in: plug-ins that asked for this control's clicks (addClickListeners). */
    public List<IFormPlugin> getClickListeners() { return clickListeners; }

    public void addClickListener(IFormPlugin plugin) {
        if (!clickListeners.contains(plugin)) clickListeners.add(plugin);
    }
}
