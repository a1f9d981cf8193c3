// Stand-in for the host platform's field type TimeProp (kd.bos API); not the real platform.
package kd.bos.entity.property;

public class TimeProp extends DateTimeProp {
}
