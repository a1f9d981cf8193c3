/*
 * Field and entity keys of the safe stock scheme and its calculation record, on top of those
 * inherited from InvpBaseConstants. MATERIAL, NUMBER and BOS_ORG are declared again with the
 * values the base class already has, so reading them through either class yields the same string.
 * BOS_ORG_ID is the dotted path of BOS_ORG plus id.
 */
package kd.scmc.invp.common.consts;

/***
 *安全库存方案 实体字段映射

 */
public class InvpSafeStockSchemeConstants extends InvpBaseConstants {
    public static final String INV_LEVEL = "invlevel";

    /**
     * Same key, createorg, as the plan organization of the daily average consumption form.
     */
    public static final String PLAN_ORG = "createorg";

    /** 消耗值取值 */
    public static final String CONSUMPTION_MODEL = "consumptionmodel";

    /** 服务水平 */
    public static final String SERVICE_LEVEL = "servicelevel";

    /** 安全库存计算方案 */
    public static final String CHOSE_SEVICELEVEL = "chose_sevicelevel";

    /** 系数值 */
    public static final String COEFFICIENT = "coefficient";

    public static final String DEMMAPPING = "demmapping";

    /**
     * INVLEVELCOL and INVLEVELCOLSIGN pair a col key with a colsign key, like DEM_COL_NAME and
     * DEM_COL_SIGN in the scheme constants.
     */
    public static final String INVLEVELCOL = "invlevelcol";

    public static final String INVLEVELCOLSIGN = "invlevelcolsign";

    public static final String TRACEDAYS = "tracedays";

    public static final String UPDATETYPE = "updatetype";

    public static final String CALPLUGIN = "calplugin";

    /** 计算记录*/
    public static final String INVP_SAFESTOCK_RECORD = "invp_safestock_record";

    /**
     * CREATETIME and MODIFYTIME sit beside CREATOR and MODIFIER inherited from the base class.
     */
    public static final String CREATETIME = "createtime";

    public static final String MODIFYTIME = "modifytime";

    public static final String SCHEME = "scheme";

    /** 业务组织 */
    public static final String BIZORG = "bizorg";

    /** 物料标准分类 */
    public static final String GROUPSTANDARD = "groupstandard";

    /** 物料分类 */
    public static final String MATERIALGROUP = "materialgroup";

    /** 基本单位 */
    public static final String BASEUNIT = "baseunit";

    /** 安全库存 */
    public static final String SAFESTOCK = "safestock";

    /** 日均消耗 */
    public static final String CONSUMEPERDAY = "consumeperday";

    /** 安全库存天数 */
    public static final String SAFESTOCKDAYS = "safestockdays";

    /** 修正后标识  */
    public static final String KEYCOL = "keycol";

    /** 手工计算 */
    public static final String MANUALCALCULATE = "manualcalculate";

    /** 保存 */
    public static final String SAVE = "save";

    /** 物料 */
    public static final String MATERIAL = "material";

    /** 仓库 */
    public static final String WAREHOUSE = "warehouse";

    public static final String DIMENSION = "dimension";

    /**
     * The bd_ prefixed keys below differ from the plain WAREHOUSE and MATERIAL keys above, so the
     * two sets are not interchangeable.
     */
    public static final String BD_WAREHOUSE = "bd_warehouse";

    public static final String BD_MATERIALGROUPSTANDARD = "bd_materialgroupstandard";

    public static final String BD_MATERIALGROUPDETAIL = "bd_materialgroupdetail";

    public static final String BD_MATERIAL_GROUP = "bd_materialgroup";

    public static final String BD_MATERIAL = "bd_material";

    public static final String BOS_ORG = "bos_org";

    public static final String NUMBER = "number";

    public static final String OP_NEW = "new";

    /**
     * Written in camelCase, unlike the other keys here.
     */
    public static final String DEFAULTORG = "defaultOrg";

    public static final String BOS_ORG_ID = "bos_org.id";

}
