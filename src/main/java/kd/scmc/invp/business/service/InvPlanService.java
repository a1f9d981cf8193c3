/*
 * Entry point for scheduled runs that passes the parameter map unchanged to
 * InvPlanHelper.doInvPlan and returns the plan log id that call produces.
 */
package kd.scmc.invp.business.service;

import java.util.Map;

import kd.scmc.invp.common.helper.InvPlanHelper;

/**
 * 库存计划运算服务（scmc/invp/InvPlanService），供调度方案调用：按给定参数发起一次计划运算。
 */
public class InvPlanService {

    /**
     * @param params planOrg：计划组织id（Long），planDate：计划日期，schemeId：计划方案id（Long），
     *               可选outTime（Integer，秒）、debugMode（Boolean）
     * @return 计划日志id
     */
    public Long doInvPlan(Map<String, Object> params) {
        return InvPlanHelper.doInvPlan(params);
    }
}
