// Stand-in for the host platform's field type OrgProp (kd.bos API); not the real platform.
package kd.bos.entity.property;

public class OrgProp extends BasedataProp {
}
