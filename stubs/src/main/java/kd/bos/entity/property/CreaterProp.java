// Stand-in for the host platform's field type CreaterProp (kd.bos API); not the real platform.
package kd.bos.entity.property;

public class CreaterProp extends UserProp {
}
