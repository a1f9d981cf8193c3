// Stand-in for the host platform's field type UserProp (kd.bos API); not the real platform.
package kd.bos.entity.property;

public class UserProp extends BasedataProp {
}
