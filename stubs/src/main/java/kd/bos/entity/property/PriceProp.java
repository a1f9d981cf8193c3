// Stand-in for the host platform's field type PriceProp (kd.bos API); not the real platform.
package kd.bos.entity.property;

public class PriceProp extends DecimalProp {
}
