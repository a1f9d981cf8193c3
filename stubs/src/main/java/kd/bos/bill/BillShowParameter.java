// Stand-in for the host platform's parameter of a bill form to show (kd.bos.bill.BillShowParameter); not the real platform.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private Object pkId;

    public Object getPkId() { return pkId; }

    public void setPkId(Object pkId) { this.pkId = pkId; }

    @Override
    protected String extra() { return pkId == null ? "" : ", pkId=" + pkId; }
}
