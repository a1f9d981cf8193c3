// Stand-in for the host platform's row data model (kd.bos API): only the static property lookup; not the real platform.
package kd.bos.entity.formula;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public class RowDataModel {
    private RowDataModel() {
    }

    /** A field of the header or of an entry, by key or "entry.key"; null when there is none. */
    public static IDataEntityProperty findProperty(MainEntityType type, String key) {
        return type.findProperty(key);
    }
}
