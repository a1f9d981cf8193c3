// Stand-in internal (not a platform API): records <-> JSON (fields by key, base data by id, entries
// and multi-select base data as arrays) and deep copies.
package kd.bos.stub.data;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.PKFieldProp;

public final class Records {
    private Records() {
    }

    /** A new record of the type filled from JSON; keys the type lacks are kept as loose values. */
    public static DynamicObject fromJson(DynamicObjectType t, JSONObject j) {
        DynamicObject o = Values.newObject(t);
        for (Map.Entry<String, Object> e : j.entrySet()) {
            IDataEntityProperty p = t.getProperty(e.getKey());
            if (p instanceof EntryProp) {
                DynamicObjectCollection c = o.getDynamicObjectCollection(p.getName());
                for (Object r : e.getValue() instanceof Collection ? (Collection<?>) e.getValue() : new JSONArray()) {
                    DynamicObject row = c.addNew();
                    if (p instanceof MulBasedataProp && !(r instanceof JSONObject)) {
                        row.set("fbasedataid", r);
                    } else {
                        DynamicObject filled = fromJson(row.getDynamicObjectType(), (JSONObject) r);
                        if (!((JSONObject) r).containsKey("seq") && filled.getDynamicObjectType().getProperty("seq") != null) {
                            filled.set("seq", c.size());
                        }
                        c.set(c.size() - 1, filled);
                    }
                }
            } else {
                o.set(e.getKey(), e.getValue() instanceof JSONObject && p instanceof BasedataProp
                        ? ((JSONObject) e.getValue()).get("id") : e.getValue());
            }
        }
        return o;
    }

    public static JSONObject toJson(DynamicObject o) {
        JSONObject j = new JSONObject();
        for (IDataEntityProperty p : o.getDynamicObjectType().getProperties()) {
            if (p instanceof MulBasedataProp) {
                JSONArray a = new JSONArray();
                for (DynamicObject r : o.getDynamicObjectCollection(p.getName())) {
                    a.add(r.get("fbasedataid_id"));
                }
                j.put(p.getName(), a);
            } else if (p instanceof EntryProp) {
                JSONArray a = new JSONArray();
                for (DynamicObject r : o.getDynamicObjectCollection(p.getName())) {
                    a.add(toJson(r));
                }
                j.put(p.getName(), a);
            } else {
                Object v = p instanceof BasedataProp ? o.get(p.getName() + "_id") : o.get(p);
                if (v instanceof Date) {
                    v = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
                } else if (v instanceof LocaleString) {
                    v = ((LocaleString) v).getLocaleValue();
                }
                j.put(p.getName(), v);
            }
        }
        return j;
    }

    /** A deep copy; with clearPk the copy and its entry rows get no ids. */
    public static DynamicObject copy(DynamicObject src, boolean clearPk) {
        DynamicObjectType t = src.getDynamicObjectType();
        DynamicObject o = new DynamicObject(t);
        for (Map.Entry<String, Object> e : src.rawValues().entrySet()) {
            IDataEntityProperty p = t.getProperty(e.getKey());
            if (p instanceof EntryProp) {
                DynamicObjectCollection c = o.getDynamicObjectCollection(p.getName());
                for (DynamicObject r : (DynamicObjectCollection) e.getValue()) {
                    c.add(copy(r, clearPk));
                }
            } else if (!(p instanceof PKFieldProp && clearPk)) {
                o.rawValues().put(e.getKey(), e.getValue() instanceof LocaleString
                        ? new LocaleString(((LocaleString) e.getValue()).getLocaleValue()) : e.getValue());
            }
        }
        if (clearPk && t.getPrimaryKey() != null) {
            o.set(t.getPrimaryKey(), Values.isEmptyId(src.getPkValue()) ? src.getPkValue() : src.getPkValue() instanceof String ? "" : (Object) 0L);
        }
        return o;
    }
}
