// Stand-in for the host platform's field type ModifierProp (kd.bos API); not the real platform.
package kd.bos.entity.property;

public class ModifierProp extends UserProp {
}
