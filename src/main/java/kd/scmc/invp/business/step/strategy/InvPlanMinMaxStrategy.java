/*
 * Min-max planning. An advice is needed once usable quantity is at or below the minimum. The order
 * refills up to the maximum, and the full maximum is reserved. Example: max 100 and usable 30 give
 * an order of 70.
 */
package kd.scmc.invp.business.step.strategy;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class InvPlanMinMaxStrategy implements IInvPlanStrategy {
    @Override
    public BigDecimal calcOrderQty(BigDecimal usableBaseQty, DynamicObject invLevelInfo) {
        BigDecimal maxInv = invLevelInfo.getBigDecimal("max");
        return maxInv.subtract(usableBaseQty);
    }

    @Override
    public Boolean needCreateAdvise(BigDecimal usableBaseQty, DynamicObject invLevelInfo) {
        return usableBaseQty.compareTo(invLevelInfo.getBigDecimal("min")) <= 0;
    }

    @Override
    public BigDecimal calcOccupyQty(DynamicObject invLevelInfo) {
        return invLevelInfo.getBigDecimal("max");
    }
}
