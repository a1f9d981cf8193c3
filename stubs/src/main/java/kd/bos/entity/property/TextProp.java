// Stand-in for the host platform's field type TextProp (kd.bos API); not the real platform.
package kd.bos.entity.property;

public class TextProp extends FieldProp {
}
