// Stand-in for the host platform's field type IconProp (kd.bos API); not the real platform.
package kd.bos.entity.property;

public class IconProp extends FieldProp {
}
