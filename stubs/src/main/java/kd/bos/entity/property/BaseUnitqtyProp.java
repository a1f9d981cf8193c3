// Stand-in for the host platform's field type BaseUnitqtyProp (kd.bos API); not the real platform.
package kd.bos.entity.property;

public class BaseUnitqtyProp extends QtyProp {
}
