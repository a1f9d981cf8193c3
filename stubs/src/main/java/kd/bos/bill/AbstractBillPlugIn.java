// Stand-in for the host platform's base of bill form plug-ins (kd.bos.bill.AbstractBillPlugIn); not the real platform.
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractBillPlugIn extends AbstractFormPlugin {
}
