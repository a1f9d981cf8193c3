// Stand-in for the host platform's field type FlexProp (kd.bos API); not the real platform.
package kd.bos.entity.property;

public class FlexProp extends BasedataProp {
}
