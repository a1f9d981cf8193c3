// Stand-in for the host platform's field type QtyProp (kd.bos API); not the real platform.
package kd.bos.entity.property;

public class QtyProp extends DecimalProp {
}
