// Stand-in internal (not a platform API): ORM queries evaluated in memory over loaded records. One
// row per combination of the entry rows that the select, filter or order names (entries the select
// does not name only have to match); select items "path", "path alias", "path as alias",
// "null as alias"; a base data field gives its id, "material.number" follows the reference.
package kd.bos.stub.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;

public final class Query {
    public final String[] names;
    public final List<Object[]> rows = new ArrayList<>();

    private Query(String[] names) {
        this.names = names;
    }

    /** Records of the entity that pass the filters (on the header or any of their entry rows). */
    public static List<DynamicObject> load(String entity, QFilter[] filters) {
        MainEntityType t = Meta.require(entity);
        List<DynamicObject> out = new ArrayList<>();
        Set<String> entries = new LinkedHashSet<>();
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null) {
                for (String p : f.properties()) {
                    addEntry(t, p, entries);
                }
            }
        }
        for (DynamicObject o : Store.load(t, ids(filters))) {
            for (Map<String, DynamicObject> ctx : contexts(o, entries)) {
                if (pass(t, o, ctx, filters)) {
                    out.add(o);
                    break;
                }
            }
        }
        return out;
    }

    /** Header ids when a lone top-level filter on "id" with "=" or "in" names them, else null (all). */
    private static Collection<?> ids(QFilter[] filters) {
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null && "id".equals(f.getProperty()) && f.properties().size() == 1
                    && ("=".equals(f.getCP()) || "in".equals(f.getCP()))) {
                return f.getValue() == null ? new ArrayList<>() : Values.items(f.getValue());
            }
        }
        return null;
    }

    public static Query run(String entity, String select, QFilter[] filters, String orderBy, int top) {
        MainEntityType t = Meta.require(entity);
        List<String[]> sels = new ArrayList<>();
        for (String item : select == null ? new String[0] : select.split(",")) {
            String[] w = item.trim().split("\\s+");
            if (w[0].isEmpty()) {
                continue;
            }
            String alias = w.length >= 3 && w[1].equalsIgnoreCase("as") ? w[2] : w.length == 2 ? w[1] : w[0];
            sels.add(new String[]{w[0], alias});
        }
        List<String[]> order = new ArrayList<>();
        for (String item : orderBy == null ? new String[0] : orderBy.split(",")) {
            String[] w = item.trim().split("\\s+");
            if (!w[0].isEmpty()) {
                order.add(new String[]{w[0], w.length > 1 ? w[1].toLowerCase() : "asc"});
            }
        }
        Set<String> shown = new LinkedHashSet<>();
        for (String[] s : sels) {
            addEntry(t, s[0], shown);
        }
        for (String[] s : order) {
            addEntry(t, s[0], shown);
        }
        Set<String> all = new LinkedHashSet<>(shown);
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null) {
                for (String p : f.properties()) {
                    addEntry(t, p, all);
                }
            }
        }
        List<Object[]> ctxs = new ArrayList<>();
        for (DynamicObject o : Store.load(t, ids(filters))) {
            Set<List<Object>> seen = new java.util.HashSet<>();
            for (Map<String, DynamicObject> ctx : contexts(o, all)) {
                if (!pass(t, o, ctx, filters)) {
                    continue;
                }
                List<Object> key = new ArrayList<>();
                for (String e : shown) {
                    key.add(ctx.get(e));
                }
                if (seen.add(key)) {
                    ctxs.add(new Object[]{o, ctx});
                }
            }
        }
        if (!order.isEmpty()) {
            Comparator<Object[]> cmp = null;
            for (String[] ob : order) {
                Comparator<Object[]> c = Comparator.comparing(x -> (Comparable) new Cmp(value(t, (DynamicObject) x[0], ctx(x), ob[0])));
                c = ob[1].equals("desc") ? c.reversed() : c;
                cmp = cmp == null ? c : cmp.thenComparing(c);
            }
            ctxs.sort(cmp);
        }
        String[] names = new String[sels.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = sels.get(i)[1];
        }
        Query q = new Query(names);
        for (Object[] x : ctxs) {
            if (top > 0 && q.rows.size() >= top) {
                break;
            }
            Object[] r = new Object[names.length];
            for (int i = 0; i < r.length; i++) {
                String p = sels.get(i)[0];
                r[i] = p.equalsIgnoreCase("null") ? null : out(value(t, (DynamicObject) x[0], ctx(x), p));
            }
            q.rows.add(r);
        }
        return q;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, DynamicObject> ctx(Object[] x) {
        return (Map<String, DynamicObject>) x[1];
    }

    private static final class Cmp implements Comparable<Cmp> {
        final Object v;

        Cmp(Object v) {
            this.v = v;
        }

        @Override
        public int compareTo(Cmp o) {
            return Values.compare(v, o.v);
        }
    }

    private static Object out(Object v) {
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        if (v instanceof Collection) {
            Collection<?> c = (Collection<?>) v;
            return c.isEmpty() ? null : out(c.iterator().next());
        }
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    /** The result as rows of a flat DynamicObjectCollection, property names = select aliases. */
    public DynamicObjectCollection toCollection() {
        DynamicObjectType type = new DynamicObjectType("query");
        for (String n : names) {
            if (type.getProperty(n) == null) {
                type.addProperty(new DynamicProperty(n));
            }
        }
        DynamicObjectCollection c = new DynamicObjectCollection(type, null);
        for (Object[] r : rows) {
            DynamicObject o = new DynamicObject(type);
            for (int i = 0; i < names.length; i++) {
                o.rawValues().put(type.getProperty(names[i]).getName(), r[i]);
            }
            c.add(o);
        }
        return c;
    }

    private static String entryOf(MainEntityType t, String path) {
        String seg = path.split("\\.")[0];
        EntityType e = t.getAllEntities().get(seg);
        if (e instanceof EntryType && e.getParent() == t) {
            return seg;
        }
        String[] segs = path.split("\\.");
        if (segs.length > 2 && t.getProperty(seg) instanceof BasedataProp) {
            // an entry of the referenced base data ("algorithmplan.entryentity.algorithm"): one row per entry row
            MainEntityType ref = Meta.get(((BasedataProp) t.getProperty(seg)).getBaseEntityId());
            EntityType re = ref == null ? null : ref.getAllEntities().get(segs[1]);
            if (re instanceof EntryType && re.getParent() == ref) {
                return seg + "." + segs[1];
            }
        }
        if (t.getProperty(seg) != null || seg.equals("id")) {
            return null;
        }
        for (Map.Entry<String, EntityType> en : t.getAllEntities().entrySet()) {
            if (en.getValue() instanceof EntryType && en.getValue().getParent() == t && en.getValue().getProperty(seg) != null) {
                return en.getKey();
            }
        }
        return null;
    }

    private static void addEntry(MainEntityType t, String path, Set<String> to) {
        String e = path == null ? null : entryOf(t, path);
        if (e != null) {
            to.add(e);
        }
    }

    private static List<Map<String, DynamicObject>> contexts(DynamicObject o, Set<String> entries) {
        List<Map<String, DynamicObject>> l = new ArrayList<>();
        l.add(new HashMap<>());
        for (String e : entries) {
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            int dot = e.indexOf('.');
            Object ref = dot < 0 ? o : o.get(e.substring(0, dot));
            DynamicObjectCollection rows = ref instanceof DynamicObject
                    ? ((DynamicObject) ref).getDynamicObjectCollection(e.substring(dot + 1)) : null;
            for (Map<String, DynamicObject> m : l) {
                if (rows == null || rows.isEmpty()) {
                    next.add(m);
                }
                for (DynamicObject r : rows == null ? new DynamicObjectCollection() : rows) {
                    Map<String, DynamicObject> m2 = new LinkedHashMap<>(m);
                    m2.put(e, r);
                    next.add(m2);
                }
            }
            l = next;
        }
        return l;
    }

    private static boolean pass(MainEntityType t, DynamicObject o, Map<String, DynamicObject> ctx, QFilter[] filters) {
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null && !f.test(p -> value(t, o, ctx, p))) {
                return false;
            }
        }
        return true;
    }

    /** The value of a path for a header record and its current entry rows. */
    public static Object value(MainEntityType t, DynamicObject head, Map<String, DynamicObject> ctx, String path) {
        String e = entryOf(t, path);
        if (e == null) {
            return resolve(head, path);
        }
        DynamicObject row = ctx.get(e);
        if (row == null) {
            return null;
        }
        return path.equals(e) ? row.getPkValue() : resolve(row, path.startsWith(e + ".") ? path.substring(e.length() + 1) : path);
    }

    /** Follows a dotted path from a record; base data at the end gives its id, multi-valued steps a list. */
    public static Object resolve(DynamicObject o, String path) {
        int dot = path.indexOf('.');
        String seg = dot < 0 ? path : path.substring(0, dot);
        String rest = dot < 0 ? null : path.substring(dot + 1);
        IDataEntityProperty p = o.getDataEntityType().getProperty(seg);
        if (p == null && !seg.equals("id") && o.getDataEntityType().getPrimaryKey() != null && !o.containsProperty(seg)
                && !(seg.endsWith("_id") && o.getDataEntityType().getProperty(seg.substring(0, seg.length() - 3)) instanceof BasedataProp)) {
            throw new IllegalArgumentException("entity " + o.getDataEntityType().getName() + " has no field " + seg
                    + " (add it to its metadata)");
        }
        if (rest == null) {
            if (p instanceof BasedataProp) {
                return o.get(seg + "_id");
            }
            if (p instanceof MulBasedataProp) {
                return resolveAll(o.getDynamicObjectCollection(seg), "fbasedataid");
            }
            return seg.equals("id") && p == null ? o.getPkValue() : o.get(seg);
        }
        Object v = o.get(seg);
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection c = (DynamicObjectCollection) v;
            boolean own = c.getDynamicObjectType() != null && c.getDynamicObjectType().getProperty(rest.split("\\.")[0]) != null;
            return resolveAll(c, p instanceof MulBasedataProp && !own ? "fbasedataid." + rest : rest);
        }
        return v instanceof DynamicObject ? resolve((DynamicObject) v, rest) : null;
    }

    private static List<Object> resolveAll(DynamicObjectCollection c, String path) {
        List<Object> l = new ArrayList<>();
        for (DynamicObject r : c) {
            Object x = resolve(r, path);
            if (x instanceof Collection) {
                l.addAll((Collection<?>) x);
            } else {
                l.add(x);
            }
        }
        return l;
    }
}
