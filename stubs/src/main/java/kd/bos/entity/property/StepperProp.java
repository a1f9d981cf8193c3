// Stand-in for the host platform's field type StepperProp (kd.bos API); not the real platform.
package kd.bos.entity.property;

public class StepperProp extends DecimalProp {
}
