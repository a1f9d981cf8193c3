/*
 * Walks an organization up the plan view of the org structure and returns the first org id that is
 * a control unit, is a root or has no structure row, running one query per level. A null or absent
 * argument gives null, and an org absent from the view comes back unchanged.
 */
package kd.scmc.invp.business.func;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.invp.common.consts.InvpPlanCalConst;

/**
 * 映射公式函数GetRelationOrg(组织)：取组织在计划视图中所属的计划组织（自身或最近的上级控制单元）；
 * 不在计划视图中的组织返回其本身
 */
public class GetRelationOrg implements BOSUDFunction {

    @Override
    public String getName() {
        return "GetRelationOrg";
    }

    @Override
    public Object call(Object... params) {
        if (params == null || params.length == 0 || params[0] == null) {
            return null;
        }
        // Accepts either a loaded org object or a raw id. Both become a Long through their string
        // form, so a non-numeric value throws NumberFormatException.
        Object org = params[0] instanceof DynamicObject ? ((DynamicObject) params[0]).getPkValue() : params[0];
        Long orgId = Long.valueOf(org.toString());
        // 逐级向上，层数以防止结构数据成环
        for (int level = 0; level < 32; level++) {
            QFilter filter = new QFilter("view", "=", InvpPlanCalConst.PLAN_VIEW_ID).and("org", "=", orgId);
            DynamicObject structure = QueryServiceHelper.queryOne("bos_org_structure", "isctrlunit,parent", filter.toArray());
            // Example: org 3 has parent 2, and org 2 is a control unit. The first pass moves to 2,
            // and the second pass returns 2.
            if (structure == null || structure.getBoolean("isctrlunit") || structure.getLong("parent") == 0L) {
                return orgId;
            }
            orgId = structure.getLong("parent");
        }
        // When 32 levels pass without a stop, the last parent reached is returned.
        return orgId;
    }
}
