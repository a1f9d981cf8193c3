// Stand-in for the host platform's panel holding other controls (kd.bos.form.container.Container); not the real platform.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.stub.form.FormView;

public class Container extends Control {
    private final List<String> itemKeys;

    public Container(String key, FormView view, List<String> itemKeys) {
        super(key, view);
        this.itemKeys = itemKeys;
    }

    public List<Control> getItems() {
        List<Control> items = new ArrayList<>();
        for (String k : itemKeys) {
            Control c = view.getControl(k);
            items.add(c != null ? c : new Control(k, view));
        }
        return items;
    }
}
