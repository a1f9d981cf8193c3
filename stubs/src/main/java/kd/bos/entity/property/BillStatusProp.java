// Stand-in for the host platform's field type BillStatusProp (kd.bos API); not the real platform.
package kd.bos.entity.property;

public class BillStatusProp extends ComboProp {
}
