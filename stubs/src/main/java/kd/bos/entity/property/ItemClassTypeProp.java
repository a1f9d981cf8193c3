// Stand-in for the host platform's field type ItemClassTypeProp (kd.bos API); not the real platform.
package kd.bos.entity.property;

public class ItemClassTypeProp extends FieldProp {
}
