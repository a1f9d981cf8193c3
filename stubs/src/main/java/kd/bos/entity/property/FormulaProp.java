// Stand-in for the host platform's field type FormulaProp (kd.bos API); not the real platform.
package kd.bos.entity.property;

public class FormulaProp extends DecimalProp {
}
