// Stand-in for the host platform's field type AssistantProp (kd.bos API); not the real platform.
package kd.bos.entity.property;

public class AssistantProp extends BasedataProp {
}
