/*
 * Reorder-point planning. An advice is needed once usable quantity is at or below the reorder
 * point, and the order is always one economic batch whatever the usable quantity. Example: batch
 * 50 and reorder point 20 give a reserved quantity of 70.
 */
package kd.scmc.invp.business.step.strategy;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class InvPlanReorderPointStrategy implements IInvPlanStrategy {
    @Override
    public BigDecimal calcOrderQty(BigDecimal usableBaseQty, DynamicObject invLevelInfo) {
        return invLevelInfo.getBigDecimal("ecobatch");
    }

    @Override
    public Boolean needCreateAdvise(BigDecimal usableBaseQty, DynamicObject invLevelInfo) {
        return usableBaseQty.compareTo(invLevelInfo.getBigDecimal("reorder")) <= 0;
    }

    @Override
    public BigDecimal calcOccupyQty(DynamicObject invLevelInfo) {
        BigDecimal ecoBatch = invLevelInfo.getBigDecimal("ecobatch");
        BigDecimal reOrder = invLevelInfo.getBigDecimal("reorder");
        return ecoBatch.add(reOrder);
    }
}
