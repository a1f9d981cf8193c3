// Stand-in for the host platform's base of basedata form plug-ins (kd.bos.base.AbstractBasePlugIn); not the real platform.
package kd.bos.base;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.IDataModel;

public abstract class AbstractBasePlugIn extends AbstractBillPlugIn {

    /** A new base data record is created by the current org: an empty "createorg" gets it (init mode). */
    @Override
    public void afterCreateNewData(EventObject e) {
        IDataModel m = getModel();
        if (m.getDataEntityType().findProperty("createorg") != null && m.getValue("createorg") == null
                && RequestContext.get().getOrgId() != 0L) {
            m.beginInit();
            m.setItemValueByID("createorg", RequestContext.get().getOrgId());
            m.endInit();
        }
    }
}
