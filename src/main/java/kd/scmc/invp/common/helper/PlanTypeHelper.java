package kd.scmc.invp.common.helper;

import kd.bos.orm.query.QFilter;

/**
 * 计划类型辅助
 */
public class PlanTypeHelper {

    /**
     * 水位因子（invp_levelfactor）按计划类型过滤，返回新的过滤条件，调用方可继续and
     *
     * @param planType 计划类型
     * @return 过滤条件
     */
    public static QFilter buildFilter(String planType) {
        return new QFilter("entryentity.plantype", "=", planType);
    }
}
