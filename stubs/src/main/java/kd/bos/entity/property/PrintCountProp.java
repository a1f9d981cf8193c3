// Stand-in for the host platform's field type PrintCountProp (kd.bos API); not the real platform.
package kd.bos.entity.property;

public class PrintCountProp extends IntegerProp {
}
