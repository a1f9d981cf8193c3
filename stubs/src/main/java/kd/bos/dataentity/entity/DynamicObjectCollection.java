// Stand-in for the host platform's collection of data entities (kd.bos API): entry rows, query results; not the real platform.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.stub.data.Values;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private DynamicObjectType type;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** Appends a new row of the item type, with defaults and the next "seq". */
    public DynamicObject addNew() {
        DynamicObject row = Values.newObject(type);
        if (row.getDynamicObjectType().getProperty("seq") != null) {
            row.set("seq", size() + 1);
        }
        add(row);
        return row;
    }

    public int getRowCount() {
        return size();
    }
}
