// Stand-in for the host platform's field type DecimalProp (kd.bos API); not the real platform.
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {
}
