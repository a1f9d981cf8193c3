// Stand-in for the host platform's field type GroupProp (kd.bos API); not the real platform.
package kd.bos.entity.property;

public class GroupProp extends BasedataProp {
}
