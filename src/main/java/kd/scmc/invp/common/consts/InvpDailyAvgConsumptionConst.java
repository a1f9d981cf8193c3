/*
 * Field keys of the daily average consumption form, whose entity identifier is DT. Two members are
 * labelled plan organization but hold different keys, PLAN_ORG as createorg and BOSORG as bosorg,
 * so a lookup must pick the one its form uses. Rule fields come as a base key plus json and
 * formula keys ending in _tag. The base date type takes A for the current date or B for a date
 * picked in DATESELECTOR.
 */
package kd.scmc.invp.common.consts;

/**
 * *日均消耗量字段 - 常量
 */
public class InvpDailyAvgConsumptionConst {

    /** 日均消耗量标识*/
    public static final String DT = "invp_dailyavgcomsumption";

    /** 计划组织 */
    public static final String PLAN_ORG = "createorg";

    /** 计划库存水平策略 */
    public static final String INV_LEVEL = "invlevel";

    /**
     * INVLEVELFIELD and INVLEVELFIELDKEY name an inventory level field and its key.
     */
    public static final String INVLEVELFIELD = "invlevelfield";

    public static final String INVLEVELFIELDKEY = "invlevelfieldkey";

    public static final String MATCHDIMENSION = "matchdimension";

    /** 更新类型 */
    public static final String UPDATETYPE = "updatetype";

    /** 调整系数 */
    public static final String ADJUSTFACTOR= "adjustfactor";

    /** 自动匹配 */
    public static final String MATCH_ENTRY= "matchentry";

    /** 选择规则 */
    public static final String SELECT_RULE = "selectrule";

    /** 选择规则json */
    public static final String SELECT_RULE_JSON = "selectrulejson_tag";

    /** 选择规则公式 */
    public static final String SELECT_RULE_FORMULA = "selectruleformula_tag";

    /** 基准日期类型 */
    public static final String BASEDATETYPE = "basedatetype";

    /** 基准日期-当前 */
    public static final String BASEDATETYPE_NOW = "A";

    /** 基准日期-指定 */
    public static final String BASEDATETYPE_EARLIER = "B";

    /** 基准日期-选择日期 */
    public static final String DATESELECTOR = "dateselector";

    /** 统计开始日期 */
    public static final String BEGINDATE = "begindate";

    /** 统计结束日期 */
    public static final String ENDDATE = "enddate";

    /**
     * Distinct from ADJUSTFACTOR above; the two keys are not interchangeable.
     */
    public static final String FACTOR = "factor";

    /** 消耗值取值 */
    public static final String MODEL = "consumptionmodel";

    /** 异常数据分录 */
    public static final String EXCEPTIONENTRY = "exceptionentry";

    /** 预处理 */
    public static final String PRERULE = "prerule";

    /** json */
    public static final String PRERULEJSON = "prerulejson_tag";

    /** 公式 */
    public static final String PRERULEFORMULA = "preruleformula_tag";

    /** 高于上期百分比 */
    public static final String OVERPERCENT = "overpercent";

    /** 低于上期百分比 */
    public static final String UNDERPERCENT = "underpercent";

    /** 维度 */
    public static final String DIMENSION = "dimension";

    /** 计划员 */
    public static final String PLANNER = "planner";

    /*** 策略规划组*/
    public static final String PLANGROUP = "plangroup";

    /** 计划组织 */
    public static final String BOSORG = "bosorg";

}
