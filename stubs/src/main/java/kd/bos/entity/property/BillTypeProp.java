// Stand-in for the host platform's field type BillTypeProp (kd.bos API); not the real platform.
package kd.bos.entity.property;

public class BillTypeProp extends BasedataProp {
}
