// Stand-in for the host platform's field type LargeTextProp (kd.bos API); not the real platform.
package kd.bos.entity.property;

public class LargeTextProp extends TextProp {
}
