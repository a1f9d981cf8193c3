/*
 * Shared string keys for field names, entity identifiers, status codes and cache keys used across
 * the inventory planning code. Every member is a public static final constant, so the class holds
 * no state and needs no call order. Bill status codes use the letters A, B and C, while enable
 * status uses the digits 1 and 0, so the two kinds are not interchangeable.
 */
package kd.scmc.invp.common.consts;

public class CommonConst {

	/** appid */
	public static final String appId = "invp";

	/** invp.metadata.formid */
	public static final String SCMC_INVP_FORM = "scmc-invp-form";

	/** invp.metadata-service.formid */
	public static final String SCMC_INVP_MSERVICE = "scmc-invp-mservice";

	/** 编码 */
	public static final String NUMBER = "number";

	/**  名称*/
	public static final String NAME = "name";

	/** id */
	public static final String ID = "id";

	/** 单据头 */
	public static final String BILL_HEAD = "billhead";

	/** 单据状态-暂存 */
	public static final String STATUS_SAVE = "A";

	/** 单据状态-提交 */
	public static final String STATUS_COMMIT = "B";

	/** 单据状态-审核 */
	public static final String STATUS_AUDIT = "C";

	/** 单据状态-启用 */
	public static final String STATUS_ENABLE = "1";

	/** 单据状态-禁用 */
	public static final String STATUS_DISABLE = "0";

	/** 常规 单据状态字段 */
	public static final String STATUS = "status";

	/** 启用标识 **/
	public static final String ENABLE = "enable";

	/** 启用 **/
	public static final String ENABLED = "enabled";

	/** 逻辑标识 */
	public static final String LOGICAL = "$";

	/** 组织 **/
	public static final String BOS_ORG = "bos_org";

	/** 供应商 **/
	public static final String BD_SUPPLIER = "bd_supplier";

	/**实时即时库存**/
	public static final String IM_INV_REALBALANCE = "im_inv_realbalance";

    public static final String ROW_INDEX = "rowIndex";

    /**
     * Declared as Object rather than String, like NEW_VALUE below, so it cannot be assigned to a
     * String variable without a cast.
     */
    public static final Object OLD_VALUE = "oldValue";

    public static final Object NEW_VALUE = "newValue";

    public static final String ENTITY_TYPE = "entityType";

    /**
     * CACHE_RATE_KEY extends this key with the suffix Rate, so the two stay distinct keys.
     */
    public static final String CACHE_KEY = "invPlanCalc";

    public static final String CACHE_RATE_KEY = "invPlanCalcRate";

    public static final String BD_MATERIALGROUPDETAIL = "bd_materialgroupdetail";

    //单据状态
    public static final String BILL_STATUS = "billstatus";

    // 物料
    public static final String BD_MATERIAL = "bd_material";

}
