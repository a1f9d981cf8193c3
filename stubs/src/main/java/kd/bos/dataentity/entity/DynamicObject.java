// Stand-in for the host platform's data entity (kd.bos API): a record shaped by its DynamicObjectType. A base data field holds
// the referenced record (loaded on first read), "<key>_id" its id; paths such as "material.number"
// are followed; empty decimals read as 0. Names the type lacks are kept as loose values. Not the
// real platform.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.stub.data.Store;
import kd.bos.stub.data.Values;

/**
 * Keeps a record's values in one map by property name and reads them through its type's
 * properties. A base data property is stored as "<name>_id"; the record is loaded through
 * Store.loadRef on first read and kept, and setting a different id through set drops it, so the
 * next read loads the new one. An entry property creates its collection on first read. Other unset
 * properties read as Values.emptyValue. Names the type lacks are kept as loose values. A dotted
 * path follows nested records and gives null when a link is missing. getBigDecimal turns null into
 * zero.
 */
public class DynamicObject implements Serializable {
    private static final long serialVersionUID = 1L;
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getPkValue() {
        IDataEntityProperty pk = type.getPrimaryKey();
        return pk == null ? values.get("id") : get(pk);
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null || values.containsKey(name);
    }

    public Object get(String name) {
        IDataEntityProperty p = type.getProperty(name);
        if (p != null) {
            return get(p);
        }
        if (values.containsKey(name)) {
            return values.get(name);
        }
        if (name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
            return idOf((BasedataProp) type.getProperty(name.substring(0, name.length() - 3)));
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        return null;
    }

    public Object get(IDataEntityProperty p) {
        String k = p.getName();
        if (p instanceof BasedataProp) {
            if (!values.containsKey(k)) {
                Object id = values.get(k + "_id");
                String ref = p instanceof ItemClassProp ? getString(((ItemClassProp) p).getTypePropName()) : ((BasedataProp) p).getBaseEntityId();
                values.put(k, Values.isEmptyId(id) ? null : Store.loadRef(ref, id));
            }
            return values.get(k);
        }
        if (p instanceof EntryProp) {
            Object c = values.get(k);
            if (c == null) {
                c = Values.newCollection((EntryProp) p, this);
                values.put(k, c);
            }
            return c;
        }
        Object v = values.get(k);
        return v == null ? Values.emptyValue(p) : v;
    }

    private Object idOf(BasedataProp p) {
        Object id = values.get(p.getName() + "_id");
        if (id == null && values.get(p.getName()) instanceof DynamicObject) {
            id = ((DynamicObject) values.get(p.getName())).getPkValue();
        }
        return id == null ? Values.emptyId(p.getBaseEntityId()) : id;
    }

    public void set(String name, Object value) {
        IDataEntityProperty p = type.getProperty(name);
        if (p != null) {
            set(p, value);
        } else if (name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
            BasedataProp bp = (BasedataProp) type.getProperty(name.substring(0, name.length() - 3));
            Object old = values.get(bp.getName());
            Object id = Values.toId(bp.getBaseEntityId(), value);
            if (!(old instanceof DynamicObject && Values.same(((DynamicObject) old).getPkValue(), id))) {
                values.remove(bp.getName());
            }
            values.put(name, id);
        } else {
            values.put(name, value);
        }
    }

    public void set(IDataEntityProperty p, Object value) {
        String k = p.getName();
        if (p instanceof BasedataProp) {
            if (value instanceof DynamicObject) {
                values.put(k, value);
                values.put(k + "_id", ((DynamicObject) value).getPkValue());
            } else {
                values.remove(k);
                values.put(k + "_id", Values.toId(((BasedataProp) p).getBaseEntityId(), value));
            }
        } else if (p instanceof EntryProp) {
            DynamicObjectCollection c = Values.newCollection((EntryProp) p, this);
            if (value instanceof Collection) {
                for (Object o : (Collection<?>) value) {
                    c.add((DynamicObject) o);
                }
            }
            values.put(k, c);
        } else {
            values.put(k, Values.coerce(p, value));
        }
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : String.valueOf(v);
    }

    public long getLong(String name) {
        return Values.toLong(get(name));
    }

    public int getInt(String name) {
        return (int) Values.toLong(get(name));
    }

    public boolean getBoolean(String name) {
        return Values.toBool(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        BigDecimal d = Values.toDecimal(get(name));
        return d == null ? BigDecimal.ZERO : d;
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        return v == null || v instanceof LocaleString ? (LocaleString) v : new LocaleString(v.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        return v instanceof DynamicObjectCollection ? (DynamicObjectCollection) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(IDataEntityProperty p) {
        return getDynamicObjectCollection(p.getName());
    }

    /** Stand-in internal: the raw stored values (ids of unread references under "<key>_id"). */
    public Map<String, Object> rawValues() {
        return values;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
