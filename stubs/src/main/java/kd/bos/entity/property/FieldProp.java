// Stand-in for the host platform's simple field (kd.bos API); base of the value field types; not the real platform.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FieldProp extends DynamicProperty {
}
