// Stand-in for the host platform's field type CurrencyProp (kd.bos API); not the real platform.
package kd.bos.entity.property;

public class CurrencyProp extends BasedataProp {
}
