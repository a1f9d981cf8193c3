// Stand-in for the host platform's field type DateTimeProp (kd.bos API); not the real platform.
package kd.bos.entity.property;

public class DateTimeProp extends FieldProp {
}
