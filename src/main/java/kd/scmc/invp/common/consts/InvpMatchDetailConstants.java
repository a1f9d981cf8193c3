/*
 * Field keys of the inventory plan match detail entity, grouped as header fields and then an entry
 * collection. Each entry line carries a demand side, a supply side, adjustment data and exception
 * data. Demand and supply keys mostly mirror each other, except that the demand bill number key is
 * the plain billno while the supply one is supplybillno. Adjustment advice is a one-letter code: A
 * unchanged, B advance, D delay, F cancel.
 */
package kd.scmc.invp.common.consts;

//库存计划匹配明细常量
public class InvpMatchDetailConstants {

	/**
	 * Key plancalnum differs from InvpPlanCalConst.CAL_NUM, which is calNum.
	 */
	public static final String CALC_NUM = "plancalnum";

	/**
	 * Entity identifier of the match detail form itself.
	 */
	public static final String INVP_MATCH_DETAIL = "invp_match_detail";

	// 匹配方案
	public static final String INVP_SCHEME = "planscheme";

	// 创建时间
	public static final String CREATE_TIME = "createdate";

	// 计划组织
	public static final String PLAN_ORG = "planorg";

	// 匹配信息
	public static final String ENTRY_ENTITY = "entryentity";

	// 需求信息
	// 需求组织
	public static final String DEMAND_ORG = "demandorg";

	// 需求单据类型
	public static final String DEMAND_BILL_TYPE = "dembilltype";

	// 需求单号
	public static final String DEMAND_BILL_NUM = "billno";

	// 需求行号
	public static final String DEMAND_BILL_SEQ = "dembillseq";

	// 物料
	public static final String MATERIAL = "material";

	// 原始需求数量
	public static final String ORIGIN_DEMAND_QTY = "srcdemandqty";

	// 当前需求数量
	public static final String CURRENT_DEMAND_QTY = "demandqty";

	// 基本单位
	public static final String BASE_UNIT = "baseunit";

	// 需求日期
	public static final String DEMAND_DATE = "demanddate";

	// 供应信息
	// 供应组织
	public static final String SUPPLY_ORG = "supplyorg";

	// 供应单据类型
	public static final String SUPPLY_BILL_TYPE = "supplybilltype";

	// 供应单单号
	public static final String SUPPLY_BILL_NUM = "supplybillno";

	// 供应明细行号
	public static final String SUPPLY_BILL_SEQ = "supplybillseq";

	// 供应仓库
	public static final String SUPPLY_WAREHOUSE = "warehouse";

	// 仓位
	public static final String SUPPLY_LOCATION = "location";

	// 库存状态
	public static final String SUPPLY_STORE_STATE = "supinvstatus";

	// 库存类型
	public static final String SUPPLY_STORE_TYPE = "supinvtype";

	// 原始供应数量
	public static final String ORIGIN_SUPPLY_QTY = "srcsupplyqty";

	// 当前供应数量
	public static final String CURRENT_SUPPLY_QTY = "supplyqty";

	// 调整信息
	// 调整建议
	public static final String ADJUST_ADVISE = "adjustsuggest";

	// 调整数量
	public static final String ADJUST_QTY = "adjustqty";

	// 供应日期
	public static final String SUPPLY_DATE = "supplydate";

	// 调整日期
	public static final String ADJUST_DATE = "adjustdate";

	// 异常信息
	// 异常信息
	public static final String EXCEPTION_MSG = "exception";

	// 异常数量
	public static final String EXCEPTION_NUM = "exceptionnum";

	/**
	 * Same base as EXCEPTION_MSG with the _tag suffix, giving a second key for the exception
	 * message.
	 */
	public static final String EXCEPTION_MSG_TAG = "exception_tag";

	// 提前
	public static final String ADVISE_ADVANCE = "B";

	// 延期
	public static final String ADVISE_DELAY = "D";

	// 取消
	public static final String ADVISE_CANCEL = "F";

	// 不变
	public static final String ADVISE_NOT_CHANGE = "A";

}
