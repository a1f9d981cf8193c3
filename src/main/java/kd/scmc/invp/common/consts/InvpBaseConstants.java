/*
 * Base set of entity identifiers, field keys and status codes for the inventory level, safe stock
 * and scheme forms. InvpSafeStockSchemeConstants and InvpSchemeConstants extend it, so its members
 * are reachable through either class name. A subclass field with the same name hides the one here
 * for references made through the subclass. Some status codes have two names with equal values:
 * SUBMIT and STATUS_B are both B, while ON and OFF are the digits 1 and 0.
 */
package kd.scmc.invp.common.consts;

/**
 * 基础库存水平-标准库存-安全库存
 * 常量
 */
public class InvpBaseConstants {

    /** 库存水平*/
    public static final String MSPLAN_INVLEVEL = "invp_invlevel";

    /** 需求预测规则 */
    public static final String INVP_MODEL_REGISTER = "invp_model_register";

    /** 自动关联 */
    public static final String INVP_ALGOCONFIG = "invp_algoconfig";

    /** 取值规则配置 */
    public static final String INVP_CALRULECFG = "invp_calrulecfg";

    /** 库存水平查询方案 */
    public static final String INVP_LEVELQUERYSCHEMA = "invp_levelqueryschema";

    /** 启用 */
    public static final String ENABLE = "enable";

    /** 启用 */
    public static final String ENABLED = "enabled";

    /** 启用 */
    public static final String ON = "1";

    /** 禁用 */
    public static final String OFF = "0";

    public static final String STATUS = "status";

    /** 提交 */
    public static final String SUBMIT = "B";

    /** 审核 */
    public static final String AUDIT = "C";

    /** 暂存 */
    public static final String STATUS_A = "A";

    /**
     * Same value as SUBMIT, so either name matches a submitted status.
     */
    public static final String STATUS_B = "B";

    public static final String ID = "id";

    public static final String MODELTYPE = "modeltype";

    /** 安全库存 */
    public static final String LEVEL_FACTOR = "3";

    /** 需求预测 */
    public static final String TWO = "2";

    public static final String INVP_CUS_SERVICELEVEL = "invp_cus_servicelevel";

    /**
     * TGTENTITY and SRCENTITY are a target and source pair of entity keys.
     */
    public static final String TGTENTITY = "tgtentity";

    public static final String SRCENTITY = "srcentity";

    public static final String NUMBER = "number";

    /** 安全库存计算模型*/
    public static final String INVP_SAFESTOCK_MODEL = "invp_safestock_model";

    /** 需求预测模型*/
    public static final String INVP_DAC_MODEL = "invp_dac_model";

    public static final String OUTPUT_TYPE = "outputtype";

    /**
     * SRC_BILL_DS and ENTRY_ENTITY_DS share the ds suffix, one for the bill and one for its
     * entries.
     */
    public static final String SRC_BILL_DS = "srcbillds";

    public static final String ENTRY_ENTITY_DS = "entryentityds";

    /** 结果输出类型 */

    public static final String OUTPUT_RESULT = "outputresult";

    public static final String BUSINESS_ENTITY = "businessentity";

    public static final String INVP_PLAN_ADVICE = "invp_plan_advice";

    public static final String FILTER = "filter";

    public static final String ROW = "row";

    /** 需求计算模型*/
    public static final String INVP_DEMAND_MODEL = "invp_demand_model";

    /** 供应计算模型*/
    public static final String INVP_SUPPLY_MODEL = "invp_supply_model";

    /** 源实体 **/
    public static final String SOURCEENTITY_NUMBER = "sourceentitynumber";

    /** 目标实体 **/
    public static final String TARGETENTITY_NUMBER = "targetentitynumber";

    /**
     * Entity identifier whose prefix differs from the invp prefix of the entities above.
     */
    public static final String SBS_BILLFIELDMAPPING = "sbs_billfieldmapping";

    public static final String COLSMAP = "colsmap";

    public static final String TARGETOBJCOL = "targetobjcol";

    /** 数据初始化计算模板*/
    public static final String INVP_INIT_MODEL = "invp_init_model";

    /** 安全库存查询方案权限id */
    public static final String QUERY_PERM_ID = "47150e89000000ac";

    /**
     * BOS_ORG is the organization entity key, while ORG is a plain field key; InvpSchemeConstants
     * hides BOS_ORG with a different value.
     */
    public static final String BOS_ORG = "bos_org";

    public static final String BOS_USER = "bos_user";

    public static final String ORG = "org";

    /**
     * Same value as CommonConst.appId.
     */
    public static final String INVP = "invp";

    public static final String NAME = "name";

    public static final String REFRESH = "refresh";

    public static final String BOS_ORG_STRUCTURE = "bos_org_structure";

    /** 物料 */
    public static final String MATERIAL = "material";

    /** 安全库存方案 */
    public static final String SAFE_STOCK_SCHEME = "invp_safestock_scheme";

    /** 创建人 */
    public static final String CREATOR = "creator";

    /** 最后修改人 */
    public static final String MODIFIER = "modifier";


}
