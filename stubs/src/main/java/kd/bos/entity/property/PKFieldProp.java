// Stand-in for the host platform's field type PKFieldProp (kd.bos API); not the real platform.
package kd.bos.entity.property;

public class PKFieldProp extends FieldProp {
}
