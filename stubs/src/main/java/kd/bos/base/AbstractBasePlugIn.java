// Stand-in for the host platform's base of basedata form plug-ins (kd.bos.base.AbstractBasePlugIn); not the real platform.
package kd.bos.base;

import kd.bos.bill.AbstractBillPlugIn;

public abstract class AbstractBasePlugIn extends AbstractBillPlugIn {
}
