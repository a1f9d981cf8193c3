// Stand-in for the host platform's list grid of bills (kd.bos.list.BillList); not the real platform.
package kd.bos.list;

import kd.bos.form.control.Control;
import kd.bos.stub.form.FormView;

public class BillList extends Control {
    private Object focusRowPkId;

    public BillList(String key, FormView view) { super(key, view); }

    public Object getFocusRowPkId() { return focusRowPkId; }

    public void setFocusRowPkId(Object focusRowPkId) { this.focusRowPkId = focusRowPkId; }
}
