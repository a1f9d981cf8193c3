// Stand-in internal (not a platform API): ORM over the H2 database. Tables come from the metadata:
// header (pk FID), entries (FENTRYID, FID = parent id, FSEQ), multi-select base data (FPKID, FID =
// owner id, FBASEDATAID). Saving merges rows (columns only raw SQL knows are kept).
package kd.bos.stub.data;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.PKFieldProp;

public final class Store {
    private static final AtomicLong IDS = new AtomicLong(1_000_000_000_000L);
    private static final Set<String> ENSURED = ConcurrentHashMap.newKeySet();
    // the columns of each row as loaded or last saved: saving it again writes only the columns changed
    // since (as the host's ORM writes changed properties), so what raw SQL wrote meanwhile stays
    private static final Map<DynamicObject, Map<String, Object>> SAVED = Collections.synchronizedMap(new WeakHashMap<>());

    private Store() {
    }

    /** A new id (in-process counter). */
    public static long genId() {
        return IDS.incrementAndGet();
    }

    public static boolean hasTable(MainEntityType t) {
        return !"dynamic".equals(t.getFormType());
    }

    /** Creates the entity's tables and columns that are missing. */
    public static void ensure(MainEntityType t) {
        if (hasTable(t) && ENSURED.add(t.getName())) {
            ensure(t, t, null);
        }
    }

    private static void ensure(MainEntityType main, DynamicObjectType t, String parentType) {
        String pkType = t == main && Meta.stringPk(main.getName()) ? "VARCHAR" : "BIGINT";
        StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS " + t.getAlias() + " ("
                + t.getPrimaryKey().getAlias() + " " + pkType + " PRIMARY KEY");
        if (parentType != null) {
            sb.append(", FID ").append(parentType);
        }
        Db.update(sb.append(")").toString());
        for (IDataEntityProperty ip : t.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if (p instanceof EntryProp) {
                ensure(main, ((EntryProp) p).getItemType(), pkType);
            } else if (!(p instanceof PKFieldProp)) {
                Db.update("ALTER TABLE " + t.getAlias() + " ADD COLUMN IF NOT EXISTS " + p.getAlias() + " " + colType(p));
            }
        }
    }

    private static String colType(DynamicProperty p) {
        if (p instanceof BasedataProp) {
            return Meta.stringPk(((BasedataProp) p).getBaseEntityId()) ? "VARCHAR" : "BIGINT";
        }
        if (p instanceof DecimalProp) {
            return "NUMERIC(38,10)";
        }
        if (p instanceof BigIntProp) {
            return "BIGINT";
        }
        if (p instanceof IntegerProp) {
            return "INT";
        }
        if (p instanceof BooleanProp) {
            return "BOOLEAN";
        }
        return p instanceof DateTimeProp ? "TIMESTAMP" : "VARCHAR";
    }

    /** Saves records (new ones get ids), with their entries and multi-select rows. */
    public static void save(DynamicObject o) {
        if (!(o.getDataEntityType() instanceof MainEntityType)) {
            throw new IllegalArgumentException("not an entity record: " + o.getDataEntityType());
        }
        MainEntityType t = (MainEntityType) o.getDataEntityType();
        ensure(t);
        saveRow(t, o, null, 0);
    }

    private static Object assignId(DynamicObject row, boolean text) {
        Object id = row.getPkValue();
        if (Values.isEmptyId(id)) {
            id = text ? (Object) String.valueOf(genId()) : (Object) genId();
            row.set(row.getDataEntityType().getPrimaryKey(), id);
        }
        return id;
    }

    private static void saveRow(DynamicObjectType t, DynamicObject row, Object parentId, int seq) {
        Object id = assignId(row, parentId == null && Meta.stringPk(t.getName()));
        if (seq > 0 && t.getProperty("seq") != null) {
            row.set("seq", seq);
        }
        Map<String, Object> now = columns(t, row, id, parentId);
        Map<String, Object> before = SAVED.get(row);
        List<String> cols = new ArrayList<>();
        List<Object> vals = new ArrayList<>();
        now.forEach((c, v) -> {
            if (before == null || !Objects.equals(v, before.get(c))) {
                cols.add(c + " = ?");
                vals.add(v);
            }
        });
        String pk = t.getPrimaryKey().getAlias();
        if (before == null || !cols.isEmpty() && Db.update("UPDATE " + t.getAlias() + " SET " + String.join(",", cols)
                + " WHERE " + pk + " = ?", append(vals, id)) == 0) {
            Db.update("MERGE INTO " + t.getAlias() + " (" + String.join(",", now.keySet()) + ") KEY(" + pk + ") VALUES ("
                    + String.join(",", Collections.nCopies(now.size(), "?")) + ")", now.values().toArray());
        }
        SAVED.put(row, now);
        for (IDataEntityProperty ip : t.getProperties()) {
            if (!(ip instanceof EntryProp)) {
                continue;
            }
            EntryProp ep = (EntryProp) ip;
            DynamicObjectType it = ep.getItemType();
            DynamicObjectCollection rows = row.getDynamicObjectCollection(ep);
            if (ep instanceof MulBasedataProp) {
                Db.update("DELETE FROM " + it.getAlias() + " WHERE FID = ?", id);
                for (DynamicObject r : rows) {
                    Db.update("INSERT INTO " + it.getAlias() + " (FPKID, FID, FBASEDATAID) VALUES (?,?,?)",
                            assignId(r, false), id, r.get("fbasedataid_id"));
                }
                continue;
            }
            Set<Object> keep = new HashSet<>();
            int i = 0;
            for (DynamicObject r : rows) {
                saveRow(it, r, id, ++i);
                keep.add(Values.toLong(r.getPkValue()));
            }
            List<Object> stale = new ArrayList<>();
            for (Map<String, Object> m : Db.rows("SELECT FENTRYID FROM " + it.getAlias() + " WHERE FID = ?", id)) {
                if (!keep.contains(Values.toLong(m.get("FENTRYID")))) {
                    stale.add(m.get("FENTRYID"));
                }
            }
            deleteRows(it, stale);
        }
    }

    private static Map<String, Object> columns(DynamicObjectType t, DynamicObject row, Object id, Object parentId) {
        Map<String, Object> cols = new LinkedHashMap<>();
        cols.put(t.getPrimaryKey().getAlias(), id);
        if (parentId != null) {
            cols.put("FID", parentId);
        }
        for (IDataEntityProperty p : t.getProperties()) {
            if (!(p instanceof PKFieldProp || p instanceof EntryProp)) {
                cols.put(p.getAlias(), p instanceof BasedataProp ? row.get(p.getName() + "_id") : row.get(p));
            }
        }
        return cols;
    }

    private static Object[] append(List<Object> vals, Object id) {
        vals.add(id);
        return vals.toArray();
    }

    /** Deletes rows of a type by pk, with their entries and multi-select rows. */
    public static void deleteRows(DynamicObjectType t, Collection<?> ids) {
        if (ids.isEmpty()) {
            return;
        }
        for (IDataEntityProperty ip : t.getProperties()) {
            if (ip instanceof MulBasedataProp) {
                Db.update("DELETE FROM " + ((EntryProp) ip).getItemType().getAlias() + " WHERE FID IN " + in(ids), ids.toArray());
            } else if (ip instanceof EntryProp) {
                DynamicObjectType it = ((EntryProp) ip).getItemType();
                List<Object> child = new ArrayList<>();
                for (Map<String, Object> m : Db.rows("SELECT FENTRYID FROM " + it.getAlias() + " WHERE FID IN " + in(ids), ids.toArray())) {
                    child.add(m.get("FENTRYID"));
                }
                deleteRows(it, child);
            }
        }
        Db.update("DELETE FROM " + t.getAlias() + " WHERE " + t.getPrimaryKey().getAlias() + " IN " + in(ids), ids.toArray());
    }

    private static String in(Collection<?> ids) {
        return "(" + String.join(",", Collections.nCopies(ids.size(), "?")) + ")";
    }

    /** Loads records of the entity, all of them when ids is null, in pk order. */
    public static List<DynamicObject> load(MainEntityType t, Collection<?> ids) {
        if (!hasTable(t) || ids != null && ids.isEmpty()) {
            return new ArrayList<>();
        }
        ensure(t);
        List<Object> keys = new ArrayList<>();
        if (ids != null) {
            boolean text = Meta.stringPk(t.getName());
            for (Object id : new java.util.LinkedHashSet<>(ids)) {
                keys.add(text ? Values.str(id) : (Object) Values.toLong(id));
            }
        }
        List<Map<String, Object>> rows = ids == null ? Db.rows("SELECT * FROM " + t.getAlias() + " ORDER BY FID")
                : Db.rows("SELECT * FROM " + t.getAlias() + " WHERE FID IN " + in(keys) + " ORDER BY FID", keys.toArray());
        return build(t, rows);
    }

    private static List<DynamicObject> build(DynamicObjectType t, List<Map<String, Object>> rows) {
        List<DynamicObject> list = new ArrayList<>(rows.size());
        Map<Object, DynamicObject> byId = new LinkedHashMap<>();
        for (Map<String, Object> m : rows) {
            DynamicObject o = new DynamicObject(t);
            for (IDataEntityProperty ip : t.getProperties()) {
                DynamicProperty p = (DynamicProperty) ip;
                if (p instanceof EntryProp) {
                    continue;
                }
                Object v = m.get(p.getAlias().toUpperCase());
                if (p instanceof BasedataProp) {
                    o.set(p.getName() + "_id", v);
                } else if (p instanceof DecimalProp && v != null) {
                    BigDecimal d = (BigDecimal) v;
                    d = p.getScale() >= 0 ? d.setScale(p.getScale(), RoundingMode.HALF_UP) : d.stripTrailingZeros();
                    o.set(p, d.scale() < 0 ? d.setScale(0) : d);
                } else {
                    o.set(p, v);
                }
            }
            list.add(o);
            byId.put(o.getPkValue(), o);
            SAVED.put(o, columns(t, o, o.getPkValue(), "FID".equalsIgnoreCase(t.getPrimaryKey().getAlias()) ? null : m.get("FID")));
        }
        if (byId.isEmpty()) {
            return list;
        }
        List<Object> ids = new ArrayList<>(byId.keySet());
        for (IDataEntityProperty ip : t.getProperties()) {
            if (!(ip instanceof EntryProp)) {
                continue;
            }
            DynamicObjectType it = ((EntryProp) ip).getItemType();
            String order = ip instanceof MulBasedataProp ? "FPKID" : "FSEQ, FENTRYID";
            List<Map<String, Object>> crs = Db.rows("SELECT * FROM " + it.getAlias() + " WHERE FID IN " + in(ids) + " ORDER BY " + order, ids.toArray());
            List<DynamicObject> children = build(it, crs);
            for (int i = 0; i < children.size(); i++) {
                DynamicObject owner = byId.get(crs.get(i).get("FID"));
                if (owner != null) {
                    owner.getDynamicObjectCollection(ip.getName()).add(children.get(i));
                }
            }
        }
        return list;
    }

    /** The record a base data field refers to; a bare record with the id when the entity has no metadata. */
    public static DynamicObject loadRef(String entity, Object id) {
        MainEntityType t = Meta.get(entity);
        if (t == null) {
            DynamicObject o = new DynamicObject(new DynamicObjectType(entity == null ? "unknown" : entity));
            o.set("id", id);
            return o;
        }
        List<DynamicObject> l = load(t, Collections.singletonList(id));
        return l.isEmpty() ? null : l.get(0);
    }
}
