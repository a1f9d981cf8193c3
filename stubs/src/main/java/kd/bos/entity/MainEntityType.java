// Stand-in for the host platform's main entity type (kd.bos API), built from metadata/<number>.json by
// kd.bos.stub.data.Meta; not the real platform.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {
    private String dbRouteKey = "scm";
    private String formType;
    private final Map<String, IDataEntityProperty> allFields = new LinkedHashMap<>();
    private final Map<String, EntityType> allEntities = new LinkedHashMap<>();

    public MainEntityType(String name) {
        super(name);
    }

    public String getDBRouteKey() {
        return dbRouteKey;
    }

    public void setDBRouteKey(String key) {
        this.dbRouteKey = key;
    }

    public String getFormType() {
        return formType;
    }

    public void setFormType(String formType) {
        this.formType = formType;
    }

    /** Every field of the header and of all entries by key (entries themselves excluded). */
    public Map<String, IDataEntityProperty> getAllFields() {
        return allFields;
    }

    /** The header (under its own number) and every entry, by key. */
    public Map<String, EntityType> getAllEntities() {
        return allEntities;
    }

    /** A field of the header or of any entry, by key or "entry.key"; an entry by its key. */
    @Override
    public IDataEntityProperty findProperty(String name) {
        if (name == null) {
            return null;
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            EntityType e = allEntities.get(name.substring(0, dot));
            return e == null ? null : e.findProperty(name.substring(dot + 1));
        }
        IDataEntityProperty p = allFields.get(name);
        if (p != null) {
            return p;
        }
        p = getProperty(name);
        if (p != null) {
            return p;
        }
        for (EntityType e : allEntities.values()) {
            if (e != this && e.getProperty(name) instanceof EntryProp) {
                return e.getProperty(name);
            }
        }
        return null;
    }
}
