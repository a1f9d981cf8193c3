// Stand-in for the host platform's field type BooleanProp (kd.bos API); not the real platform.
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {
}
