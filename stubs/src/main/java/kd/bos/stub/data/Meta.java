// Stand-in internal (not a platform API): reads metadata/<number>.json from the classpath (format in
// stubs/README.md) and builds the host's entity types from it.
package kd.bos.stub.data;

import java.io.File;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.PKFieldProp;

public final class Meta {
    private static final Map<String, Object> RAW = new ConcurrentHashMap<>();
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static final Object NONE = new Object();

    private Meta() {
    }

    /** The metadata JSON of an entity or form, or null when there is no such file. */
    public static JSONObject raw(String number) {
        if (number == null) {
            return null;
        }
        Object o = RAW.computeIfAbsent(number, n -> {
            try (InputStream in = Meta.class.getClassLoader().getResourceAsStream("metadata/" + n + ".json")) {
                return in == null ? NONE : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
            } catch (Exception e) {
                throw new IllegalStateException("metadata/" + n + ".json: " + e.getMessage(), e);
            }
        });
        return o == NONE ? null : (JSONObject) o;
    }

    /** The entity type of the number, or null when there is no metadata. */
    public static MainEntityType get(String number) {
        MainEntityType t = TYPES.get(number == null ? "" : number);
        if (t == null && raw(number) != null) {
            t = build(number, raw(number));
            TYPES.putIfAbsent(number, t);
            t = TYPES.get(number);
        }
        return t;
    }

    public static MainEntityType require(String number) {
        MainEntityType t = get(number);
        if (t == null) {
            throw new IllegalArgumentException("no metadata for entity " + number + " (metadata/" + number + ".json)");
        }
        return t;
    }

    /** Whether the entity's pk is text (metadata "pkType": "string"); ids are long otherwise. */
    public static boolean stringPk(String number) {
        JSONObject r = raw(number);
        return r != null && "string".equalsIgnoreCase(r.getString("pkType"));
    }

    /** The numbers of every metadata file on the classpath. */
    public static Set<String> all() {
        Set<String> names = new TreeSet<>();
        try {
            Enumeration<URL> urls = Meta.class.getClassLoader().getResources("metadata");
            while (urls.hasMoreElements()) {
                URL u = urls.nextElement();
                if ("file".equals(u.getProtocol())) {
                    File[] files = new File(u.toURI()).listFiles();
                    for (File f : files == null ? new File[0] : files) {
                        if (f.getName().endsWith(".json")) {
                            names.add(f.getName().substring(0, f.getName().length() - 5));
                        }
                    }
                } else if ("jar".equals(u.getProtocol())) {
                    Enumeration<JarEntry> es = ((JarURLConnection) u.openConnection()).getJarFile().entries();
                    while (es.hasMoreElements()) {
                        String n = es.nextElement().getName();
                        if (n.startsWith("metadata/") && n.endsWith(".json") && n.indexOf('/', 9) < 0) {
                            names.add(n.substring(9, n.length() - 5));
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return names;
    }

    private static MainEntityType build(String number, JSONObject j) {
        MainEntityType t = new MainEntityType(number);
        t.setDisplayName(new LocaleString(j.getString("name") == null ? number : j.getString("name")));
        t.setAlias(j.getString("table") == null ? "T_" + number.toUpperCase() : j.getString("table"));
        if (j.getString("dbRoute") != null) {
            t.setDBRouteKey(j.getString("dbRoute"));
        }
        t.setFormType(j.getString("formType"));
        t.getAllEntities().put(number, t);
        fill(t, t, j, "FID");
        return t;
    }

    private static void fill(MainEntityType main, EntityType t, JSONObject j, String pkColumn) {
        t.setPrimaryKey(prop(new PKFieldProp(), "id", "ID", pkColumn));
        t.addProperty(t.getPrimaryKey());
        if (t instanceof EntryType) {
            t.addProperty(prop(new IntegerProp(), "seq", "序号", "FSEQ"));
        }
        JSONObject fields = j.getJSONObject("fields");
        for (String key : fields == null ? new TreeSet<String>() : fields.keySet()) {
            DynamicProperty p = field(main, key, fields.getJSONObject(key));
            t.addProperty(p);
            main.getAllFields().put(key, p);
        }
        JSONObject entries = j.getJSONObject("entries");
        for (String key : entries == null ? new TreeSet<String>() : entries.keySet()) {
            JSONObject e = entries.getJSONObject(key);
            EntryType et = new EntryType(key);
            et.setParent(t);
            et.setDisplayName(new LocaleString(e.getString("name") == null ? key : e.getString("name")));
            et.setAlias(e.getString("table") == null ? t.getAlias() + "_" + key.toUpperCase() : e.getString("table"));
            fill(main, et, e, "FENTRYID");
            EntryProp ep = prop(new EntryProp(), key, et.getDisplayName().getLocaleValue(), null);
            ep.setItemType(et);
            t.addProperty(ep);
            main.getAllEntities().put(key, et);
        }
    }

    private static <P extends DynamicProperty> P prop(P p, String key, String name, String column) {
        p.setName(key);
        p.setDisplayName(new LocaleString(name));
        p.setAlias(column);
        return p;
    }

    private static DynamicProperty field(MainEntityType main, String key, JSONObject f) {
        String type = f.getString("type") == null ? "TextProp" : f.getString("type");
        DynamicProperty p;
        try {
            p = (DynamicProperty) Class.forName("kd.bos.entity.property." + type).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(main.getName() + "." + key + ": unknown field type " + type, e);
        }
        String col = f.getString("column");
        prop(p, key, f.getString("name") == null ? key : f.getString("name"),
                col != null ? col : "F" + key.toUpperCase() + (p instanceof BasedataProp ? "ID" : ""));
        p.setMustInput(f.getBooleanValue("mustInput"));
        p.setDefValue(f.get("default"));
        if (f.containsKey("scale")) {
            p.setScale(f.getIntValue("scale"));
        }
        if (p instanceof BasedataProp) {
            ((BasedataProp) p).setBaseEntityId(f.getString("entity"));
        }
        if (p instanceof ItemClassProp) {
            ((ItemClassProp) p).setTypePropName(f.getString("typeField"));
        }
        if (p instanceof MulBasedataProp) {
            MulBasedataProp mp = (MulBasedataProp) p;
            mp.setAlias(null);
            mp.setBaseEntityId(f.getString("entity"));
            DynamicObjectType it = new DynamicObjectType(key);
            it.setAlias(f.getString("table") == null ? main.getAlias() + "_" + key.toUpperCase() : f.getString("table"));
            it.setPrimaryKey(prop(new PKFieldProp(), "pkid", "pkid", "FPKID"));
            it.addProperty(it.getPrimaryKey());
            BasedataProp bp = prop(new BasedataProp(), "fbasedataid", key, "FBASEDATAID");
            bp.setBaseEntityId(f.getString("entity"));
            it.addProperty(bp);
            mp.setItemType(it);
        }
        return p;
    }
}
