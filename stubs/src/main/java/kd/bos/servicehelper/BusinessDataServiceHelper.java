// Stand-in for the host platform's record service (kd.bos API): new, load by pk or filter (whole records, every field;
// "FromCache" variants read the database too); not the real platform.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.data.Meta;
import kd.bos.stub.data.Query;
import kd.bos.stub.data.Store;
import kd.bos.stub.data.Values;

public class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {
    }

    public static DynamicObject newDynamicObject(String entity) {
        return Values.newObject(Meta.require(entity));
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        return Query.load(entity, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> l = Store.load(Meta.require(type.getName()), Arrays.asList(pks));
        return l.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        List<DynamicObject> l = Store.load(Meta.require(entity), Arrays.asList(pk));
        return l.isEmpty() ? null : l.get(0);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String selectProperties) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingle(String entity, String selectProperties, QFilter[] filters) {
        List<DynamicObject> l = Query.load(entity, filters);
        return l.isEmpty() ? null : l.get(0);
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }

    public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type.getName());
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String selectProperties) {
        return loadSingle(pk, entity);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        return toMap(Store.load(Meta.require(entity), Arrays.asList(pks)));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        return toMap(Query.load(entity, filters));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectProperties, QFilter[] filters) {
        return toMap(Query.load(entity, filters));
    }

    public static DynamicObject[] loadRefence(Object[] pks, DynamicObjectType type) {
        return load(pks, type);
    }

    private static Map<Object, DynamicObject> toMap(List<DynamicObject> l) {
        Map<Object, DynamicObject> m = new LinkedHashMap<>();
        for (DynamicObject o : l) {
            m.put(o.getPkValue(), o);
        }
        return m;
    }
}
