// Stand-in for the host platform's parameter of a list (or lookup list) to show (kd.bos.list.ListShowParameter); not the real platform.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();
    private boolean lookUp;
    private boolean multiSelect;

    public ListFilterParameter getListFilterParameter() { return listFilterParameter; }

    public boolean isLookUp() { return lookUp; }

    public void setLookUp(boolean lookUp) { this.lookUp = lookUp; }

    public void setMultiSelect(boolean multiSelect) { this.multiSelect = multiSelect; }

    @Override
    protected String extra() {
        return (lookUp ? ", lookUp" : "") + (multiSelect ? ", multiSelect" : "")
                + (listFilterParameter.getFilter() == null ? "" : ", filter=" + listFilterParameter.getFilter());
    }
}
