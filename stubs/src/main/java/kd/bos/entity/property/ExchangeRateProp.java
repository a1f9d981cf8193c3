// Stand-in for the host platform's field type ExchangeRateProp (kd.bos API); not the real platform.
package kd.bos.entity.property;

public class ExchangeRateProp extends DecimalProp {
}
