// Stand-in for the host platform's one changed value of a property (kd.bos.entity.datamodel.events); not the real platform.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.entity.DynamicObject;

public class ChangeData {
    private final int rowIndex;
    private final DynamicObject dataEntity;
    private final Object newValue;
    private final Object oldValue;

    public ChangeData(int rowIndex, DynamicObject dataEntity, Object newValue, Object oldValue) {
        this.rowIndex = rowIndex;
        this.dataEntity = dataEntity;
        this.newValue = newValue;
        this.oldValue = oldValue;
    }

    public int getRowIndex() { return rowIndex; }

    public DynamicObject getDataEntity() { return dataEntity; }

    public Object getNewValue() { return newValue; }

    public Object getOldValue() { return oldValue; }
}
