// Stand-in for the host platform's grid of an entry (kd.bos.form.control.EntryGrid); not the real platform.
package kd.bos.form.control;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.stub.form.FormView;

public class EntryGrid extends Control {
    public EntryGrid(String key, FormView view) { super(key, view); }

    /** The selected row is the entry's current row (set by the user's last edit, addrow or click on it). */
    public int[] getSelectRows() {
        int row = view.getModel().getEntryCurrentRowIndex(key);
        return row < 0 ? new int[0] : new int[] {row};
    }

    public IDataModel getModel() { return view.getModel(); }
}
