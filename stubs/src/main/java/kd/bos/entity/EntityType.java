// Stand-in for the host platform's entity type (kd.bos API): a header or entry with its table; not the real platform.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {
    public EntityType(String name) {
        super(name);
    }

    /** Finds a property of this type by key. */
    public IDataEntityProperty findProperty(String name) {
        return getProperty(name);
    }
}
