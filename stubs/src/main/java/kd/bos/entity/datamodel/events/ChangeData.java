// Stand-in for the host platform's one changed value of a property (kd.bos.entity.datamodel.events); not the real platform.
package kd.bos.entity.datamodel.events;

public class ChangeData {
    private final int rowIndex;
    private final Object newValue;
    private final Object oldValue;

    public ChangeData(int rowIndex, Object newValue, Object oldValue) {
        this.rowIndex = rowIndex;
        this.newValue = newValue;
        this.oldValue = oldValue;
    }

    public int getRowIndex() { return rowIndex; }

    public Object getNewValue() { return newValue; }

    public Object getOldValue() { return oldValue; }
}
