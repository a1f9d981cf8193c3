/*
 * Builds the plan-calendar error codes; each call creates a new ErrorCode whose message is loaded
 * for the current language.
 */
package kd.scmc.invp.common.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * 库存计划错误码
 */
public class InvPlanErrors {

	/**
	 * 计划日历数据获取失败，参数{0}为失败原因
	 */
	public static ErrorCode getNoWorkCalendar() {
		// The message keeps the {0} placeholder, so the failure reason has to be supplied as an
		// argument when this code is raised.
		return new ErrorCode("invp.noWorkCalendar",
				ResManager.loadKDString("获取计划日历失败：{0}", "InvPlanErrors_0", "scmc-invp-form"));
	}

	/**
	 * 计划日历一周七天都是休息日
	 */
	public static ErrorCode getNoWorkDayInCalendar() {
		return new ErrorCode("invp.noWorkDayInCalendar",
				ResManager.loadKDString("计划日历未设置工作日，请检查。", "InvPlanErrors_1", "scmc-invp-form"));
	}
}
