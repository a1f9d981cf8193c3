/*
 * Prepares a batch inventory plan run. It loads the scheme object by the context's scheme id and
 * builds the scheme from it. It then sets the match entry field index map, initialises bill
 * fields, the bill-to-match-result map and inventory levels, and finally sets up the planning
 * calendar.
 */
package kd.scmc.invp.business.step.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.invp.business.pojo.InvPlanScheme;
import kd.scmc.invp.business.pojo.PlanCalendar;
import kd.scmc.invp.common.helper.InvPlanHelper;

public class InvPlanBatchPrepare extends InvPlanPrepare {

	@Override
	public void innerExecute() {
		DynamicObject invPlanObj = InvPlanHelper.getInvPlanSchemeDynamicObj(ctx.getSchemeId());
		buildInvPlanScheme(invPlanObj);
		ctx.setMatchEntryIndexMap(ctx.getMatchResultHelper().getFieldIndexMap());
		initBillFields();
		initBill2MatchResultMatchMap();
		InvPlanHelper.initInvLevel(ctx);
		initCalendar();
	}

	private void initCalendar() {
		InvPlanScheme scheme = ctx.getScheme();
		Long planOrg = ctx.getPlanOrg();
		PlanCalendar planCalendar = new PlanCalendar(planOrg);
		// Dates are set only when the plan org's calendar is not empty, but the calendar is stored
		// in the context either way.
		if (!planCalendar.isEmpty()) {
			planCalendar.setRequireStartDate(ctx.getPlanDate(), scheme.getDemandOutOfDate());
			planCalendar.setSupplyStartDate(ctx.getPlanDate(), scheme.getSupplyOutOfDate());
			planCalendar.setEndDate(ctx.getPlanDate(), scheme.getPlanOutLook());
		}
		ctx.setPlanCalendar(planCalendar);
	}

}
