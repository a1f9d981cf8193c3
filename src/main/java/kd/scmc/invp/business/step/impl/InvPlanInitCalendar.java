/*
 * Builds the plan calendar for the plan organization and stores it in the context. It first asks
 * the calendar service for that organization's calendar ids, and with none it records an error,
 * marks the step as failed and stops. Batch calculation also returns before building, which leaves
 * the context calendar as it was. Start and end dates are derived from the plan date and the
 * scheme's offsets only when the calendar is not empty.
 */
package kd.scmc.invp.business.step.impl;

import java.util.Set;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scmc.invp.business.pojo.InvPlanScheme;
import kd.scmc.invp.business.pojo.PlanCalendar;
import kd.scmc.invp.business.step.AbstractInvPlanStep;
import kd.scmc.invp.common.consts.InvPlanLogConstants;
import kd.scmc.invp.common.helper.InvPlanHelper;

/**
 * 初始化计划日历
 */
public class InvPlanInitCalendar extends AbstractInvPlanStep {
    @Override
    public void innerExecute() {
        initCalendar();
    }
    private void initCalendar() {
        final InvPlanScheme scheme = this.ctx.getScheme();
        final Long planOrg = this.ctx.getPlanOrg();
        //判断当前组织是否维护过日历
        if (!checkCalendar(planOrg)) {
            return;
        }
        if (this.ctx.getBatchCal()) {
            return;
        }
        PlanCalendar planCalendar = new PlanCalendar(planOrg);
        if (!planCalendar.isEmpty()) {
            planCalendar.setRequireStartDate(this.ctx.getPlanDate(), scheme.getDemandOutOfDate());
            planCalendar.setSupplyStartDate(this.ctx.getPlanDate(), scheme.getSupplyOutOfDate());
            planCalendar.setEndDate(this.ctx.getPlanDate(), scheme.getPlanOutLook());
        }
        // One calendar counts as one processed item.
        this.processDataCount = 1;
        this.ctx.setPlanCalendar(planCalendar);
    }

    private boolean checkCalendar(Long planOrg) {
        Set<Long> calendarIds = (Set<Long>) DispatchServiceHelper.invokeBizService("bd", "mpdm", "ICalendarService", "getCalendarIdSet", new Object[]{planOrg, "A", "B"});
        if (calendarIds == null || calendarIds.isEmpty()) {
            String planOrgInfo = InvPlanHelper.getPlanOrgInfo(planOrg);
            errorMsgBuilder.append(InvPlanHelper.loadKDString("计划组织：{0}，未设置可用的计划日历。", "InvPlanInitCalendar_0", planOrgInfo)).append("\n");
        }
        // Any message already in errorMsgBuilder fails this check, not only a missing calendar.
        if (errorMsgBuilder.length() > 0) {
            stepResult.setStepResult(InvPlanLogConstants.STEP_RESULT_ERROR);
            return false;
        }
        return true;
    }
}
