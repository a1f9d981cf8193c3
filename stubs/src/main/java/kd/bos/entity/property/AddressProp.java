// Stand-in for the host platform's field type AddressProp (kd.bos API); not the real platform.
package kd.bos.entity.property;

public class AddressProp extends BasedataProp {
}
