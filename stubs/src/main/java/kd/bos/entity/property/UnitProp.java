// Stand-in for the host platform's field type UnitProp (kd.bos API); not the real platform.
package kd.bos.entity.property;

public class UnitProp extends BasedataProp {
}
