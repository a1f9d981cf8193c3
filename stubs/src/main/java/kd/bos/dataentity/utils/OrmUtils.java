// Stand-in for the host platform's ORM utilities (kd.bos API): deep copy of a record; not the real platform.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.stub.data.Records;

public class OrmUtils {
    private OrmUtils() {
    }

    /** A deep copy (entries too); with clearPrimaryKeyValue the copy and its rows have no ids. */
    public static Object clone(Object dataEntity, IDataEntityType type, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        return Records.copy((DynamicObject) dataEntity, clearPrimaryKeyValue);
    }
}
