// Stand-in for the host platform's field type MuliLangTextProp (kd.bos API); not the real platform.
package kd.bos.entity.property;

public class MuliLangTextProp extends TextProp {
}
