// Stand-in for the host platform's field type TextAreaProp (kd.bos API); not the real platform.
package kd.bos.entity.property;

public class TextAreaProp extends TextProp {
}
