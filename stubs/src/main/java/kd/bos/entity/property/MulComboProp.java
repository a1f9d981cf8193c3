// Stand-in for the host platform's field type MulComboProp (kd.bos API); not the real platform.
package kd.bos.entity.property;

public class MulComboProp extends ComboProp {
}
