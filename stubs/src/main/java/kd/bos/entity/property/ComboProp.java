// Stand-in for the host platform's field type ComboProp (kd.bos API); not the real platform.
package kd.bos.entity.property;

public class ComboProp extends FieldProp {
}
