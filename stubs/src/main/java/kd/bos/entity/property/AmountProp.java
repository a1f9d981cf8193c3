// Stand-in for the host platform's field type AmountProp (kd.bos API); not the real platform.
package kd.bos.entity.property;

public class AmountProp extends DecimalProp {
}
