package kd.scmc.invp.business.step.strategy;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Per-policy rules that take one inventory level row and decide whether to create an advice, the
 * order quantity and the reserved quantity.
 */
public interface IInvPlanStrategy {

    /**
     * 订货量
     *
     * @param usableBaseQty 受限可用基本数量
     * @param invLevelInfo  库存水平
     * @return java.math.BigDecimal
     */
    BigDecimal calcOrderQty(BigDecimal usableBaseQty, DynamicObject invLevelInfo);

    /**
     * 是否生成需求计划
     *
     * @param usableBaseQty 受限可用基本数量
     * @param invLevelInfo  库存水平
     * @return java.lang.Boolean
     */
    Boolean needCreateAdvise(BigDecimal usableBaseQty, DynamicObject invLevelInfo);

    /**
     * 预占库存
     *
     * @param invLevelInfo 库存水平
     * @return java.math.BigDecimal
     */
    BigDecimal calcOccupyQty(DynamicObject invLevelInfo);
}
