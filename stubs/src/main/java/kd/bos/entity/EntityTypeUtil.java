// Stand-in for the host platform's filter-column builder (kd.bos API): one column map per filterable field: "fieldName"
// (key, "entry.key", base data as "key.number" and "key.name"), "caption", "fieldType" (field
// class simple name), "entityId" (referenced entity); not the real platform.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.PKFieldProp;

public class EntityTypeUtil {
    private static final EntityTypeUtil INSTANCE = new EntityTypeUtil();

    public static EntityTypeUtil getInstance() {
        return INSTANCE;
    }

    public static List<Map<String, Object>> createFilterColumns(GetFilterFieldsParameter parameter) {
        return INSTANCE.getFilterColumns(parameter.getMainEntityType());
    }

    public List<Map<String, Object>> getFilterColumns(MainEntityType type, boolean withEntries) {
        List<Map<String, Object>> cols = new ArrayList<>();
        add(cols, type, "");
        if (withEntries) {
            for (IDataEntityProperty p : type.getProperties()) {
                if (p instanceof EntryProp && !(p instanceof MulBasedataProp)) {
                    add(cols, ((EntryProp) p).getItemType(), p.getName() + ".");
                }
            }
        }
        return cols;
    }

    public List<Map<String, Object>> getFilterColumns(MainEntityType type) {
        return getFilterColumns(type, true);
    }

    private static void add(List<Map<String, Object>> cols, DynamicObjectType type, String prefix) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof PKFieldProp || p instanceof EntryProp && !(p instanceof MulBasedataProp)) {
                continue;
            }
            String caption = p.getDisplayName().getLocaleValue();
            if (p instanceof BasedataProp || p instanceof MulBasedataProp) {
                String entity = p instanceof BasedataProp ? ((BasedataProp) p).getBaseEntityId() : ((MulBasedataProp) p).getBaseEntityId();
                cols.add(col(prefix + p.getName() + ".number", caption + ".编码", p, entity));
                cols.add(col(prefix + p.getName() + ".name", caption + ".名称", p, entity));
            } else {
                cols.add(col(prefix + p.getName(), caption, p, null));
            }
        }
    }

    private static Map<String, Object> col(String name, String caption, IDataEntityProperty p, String entity) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("fieldName", name);
        m.put("caption", caption);
        m.put("fieldType", p.getClass().getSimpleName());
        if (entity != null) {
            m.put("entityId", entity);
        }
        return m;
    }
}
