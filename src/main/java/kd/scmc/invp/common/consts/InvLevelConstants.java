/*
 * Field and entity keys for the inventory level bill, together with the one-letter codes of its
 * four planning algorithms and two supply types. Keys that start with entryentity. address fields
 * inside the entry collection by path. DIMENSION_FIELDS instead lists the bare keys of
 * organization, warehouse, material group standard, material group and material. That list comes
 * from Arrays.asList, so its size is fixed: add or remove throws UnsupportedOperationException.
 */
package kd.scmc.invp.common.consts;

import java.util.Arrays;
import java.util.List;

/**
 * 库存水平 - 常量
 */
public class InvLevelConstants {

	/** 维度字段 */
	public static final String DIMENSION = "dimension";

	/** 组织 **/
	public static final String BOS_ORG = "bos_org";

	/** 分录 **/
	public static final String ENTRY_ENTITY = "entryentity";

	/**
	 * Path form: the entry collection key ENTRY_ENTITY, a dot, then id.
	 */
	public static final String ENTRY_ID = "entryentity.id";

	/** 物料标准分组 */
	public static final String ENTRY_MATERIALGROUPSTANDARD = "bd_materialgroupstandard";

	/** 物料分组  **/
	public static final String ENTRY_MATERIAL_GROUP = "entryentity.bd_materialgroup";

	/** 物料 **/
	public static final String ENTRY_MATERIAL = "entryentity.bd_material";

	/** 仓库 */
	public static final String WAREHOUSE = "bd_warehouse";

	/**  安全库存*/
	public static final String SAFE_INV = "safeinv";

	/** 提前期*/
	public static final String LEAD_TIME = "leadtime";

	/** 库存水平单据 */
	public static final String INV_LEVEL_ENTITY = "invp_invlevel";

	/** 计算算法 */
	public static final String PLAN_TYPE = "mainplantype";

	/**
	 * DATE_START and DATE_END name the two ends of a date range.
	 */
	public static final String DATE_START = "datestart";

	public static final String DATE_END = "dateend";

	/**
	 * MIN and MAX are the lower and upper bound keys.
	 */
	public static final String MIN = "min";

	public static final String MAX = "max";

	/** 固定量 */
	public static final String PLAN_TYPE_REORDER = "A";

	/** 维持最大量*/
	public static final String PLAN_TYPE_MAX_MIN = "B";

	/** 均衡库存量 **/
	public static final String PLAN_TYPE_BALANCE_INV = "C";

	/** 固定时间 **/
	public static final String PLAN_TYPE_PERIODIC = "D";

	/**后处理时间*/
	public static final String POST_PROCESSING_TIME = "postprocessingtime";

	/** 交货时间 */

	public static final String DELIVERY_TIME = "deliverytime";

	/**
	 * Read with POST_PROCESSING_TIME and DELIVERY_TIME above, this gives the three processing and
	 * delivery time keys.
	 */
	public static final String PRE_PROCESSING_TIME = "preprocessingtime";

	/** 常规基量库存 */
	public static final String REORDER = "reorder";

	/**经济批量*/
	public static final String ECO_BATCH = "ecobatch";

	/**目标库存天数 **/
	public static final String TGT_INV_DAYS = "tgtinvdays";

	/**日均消耗**/
	public static final String DAILY_CONSUME = "dailyconsume";

	/** 紧急库存天数 **/
	public static final String URGENT_INV_DAYS = "urgentinvdays";
	/**供应类型*/
	public static final String SUPPLY_TYPE = "supplytype";
	/** 供应日*/
	public static final String SUPPLY_DAY = "supplyday";
	/**供应类型：周*/
	public static final String SUPPLY_TYPE_WEEK = "A";
	/**供应类型：月*/
	public static final String SUPPLY_TYPE_MONTH = "B";
	/** 策略规划员*/
	public static final String PLANNER = "planner";

	public static final String PLAN_GROUP = "plangroup";

	public static final String ORDER_PERIOD = "orderperiod";

	public static final String SAFE_INV_DAYS = "safeinvdays";

	/** 维度字段*/

	public static List<String> DIMENSION_FIELDS = Arrays.asList(BOS_ORG, WAREHOUSE,
			ENTRY_MATERIALGROUPSTANDARD, "bd_materialgroup", "bd_material");
}
