// Stand-in for the host platform's field type IntegerProp (kd.bos API); not the real platform.
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {
}
