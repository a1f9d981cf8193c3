// Stand-in for the host platform's field type ItemClassProp (kd.bos API); not the real platform.
package kd.bos.entity.property;

public class ItemClassProp extends BasedataProp {
}
