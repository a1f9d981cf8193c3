// Stand-in for the host platform's field type BigIntProp (kd.bos API); not the real platform.
package kd.bos.entity.property;

public class BigIntProp extends IntegerProp {
}
