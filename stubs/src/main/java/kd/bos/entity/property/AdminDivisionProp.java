// Stand-in for the host platform's field type AdminDivisionProp (kd.bos API); not the real platform.
package kd.bos.entity.property;

public class AdminDivisionProp extends BasedataProp {
}
