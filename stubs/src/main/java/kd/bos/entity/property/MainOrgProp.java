// Stand-in for the host platform's field type MainOrgProp (kd.bos API); not the real platform.
package kd.bos.entity.property;

public class MainOrgProp extends OrgProp {
}
