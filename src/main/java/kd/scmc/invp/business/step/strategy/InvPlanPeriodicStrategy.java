/*
 * Periodic planning based on daily consumption. The target stock is daily consumption times target
 * inventory days, the order fills the gap up to that target, and the same target is the reserved
 * quantity. An advice is needed when usable quantity is at or below daily consumption times urgent
 * days, or otherwise when today is a configured supply day.
 */
package kd.scmc.invp.business.step.strategy;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class InvPlanPeriodicStrategy implements IInvPlanStrategy {
    @Override
    public BigDecimal calcOrderQty(BigDecimal usableBaseQty, DynamicObject invLevelInfo) {
        BigDecimal dailyConsume = invLevelInfo.getBigDecimal("dailyconsume");
        BigDecimal tarInvDay = invLevelInfo.getBigDecimal("tgtinvdays");
        // Example: 10 per day times 7 target days gives 70, so usable 50 gives an order of 20.
        return dailyConsume.multiply(tarInvDay).subtract(usableBaseQty);
    }

    @Override
    public Boolean needCreateAdvise(BigDecimal usableBaseQty, DynamicObject invLevelInfo) {
        // 订货标志判定
        // 安全库存紧急期天数
        BigDecimal urgentInvDays = invLevelInfo.getBigDecimal("urgentinvdays");
        // 安全消耗量
        BigDecimal dailyConsume = invLevelInfo.getBigDecimal("dailyconsume");
        // 受限可用基本数量<=（安全库存紧急期天数*安全消耗量）
        if (usableBaseQty.compareTo(dailyConsume.multiply(urgentInvDays)) <= 0) {
            return true;
        }
        // 判断供货时间
        // 供货类别
        String supplyType = invLevelInfo.getString("supplytype");
        // 供货时间
        List<Integer> supplyDay = (List<Integer>) invLevelInfo.get("supplyday");
        // Today is taken from the JVM's default time zone and locale on each call.
        Calendar calendar = Calendar.getInstance();
        // Supply days are checked only after the urgent test fails. A type "A" holds weekdays and
        // a type "B" holds days of the month.
        if ("A".equals(supplyType)) {
            // 供货类别 为周
            // 1 周日,2 周一,3 周二,4 周三,5 周四,6 周五,7 周六
            Set<Integer> weekDay = this.transWeekDay(supplyDay);
            // 判断订货日期
            return weekDay.contains(calendar.get(Calendar.DAY_OF_WEEK));
        } else if ("B".equals(supplyType)) {
            // 月
            // 判断订货日期
            return supplyDay.contains(calendar.get(Calendar.DAY_OF_MONTH));
        }
        // Any other supply type never triggers an advice unless the urgent test already did.
        return false;
    }

    @Override
    public BigDecimal calcOccupyQty(DynamicObject invLevelInfo) {
        // 安全消耗量
        BigDecimal dailyConsume = invLevelInfo.getBigDecimal("dailyconsume");
        // 目标库存天数
        BigDecimal tarInvDay = invLevelInfo.getBigDecimal("tgtinvdays");
        return dailyConsume.multiply(tarInvDay);
    }

    /**
     * Maps supply days numbered 1 for Monday through 7 for Sunday onto Calendar's Sunday-first
     * numbering. For example, 1 becomes 2 (MONDAY) and 7 becomes 1 (SUNDAY).
     */
    private Set<Integer> transWeekDay(List<Integer> supplyDays) {
        Set<Integer> weekDays = new HashSet<>(supplyDays.size());
        for (Integer supplyDay : supplyDays) {
            // 周转换为Calendar 枚举
            int weekDay = -1;
            switch (supplyDay) {
                case 1:
                    weekDay = 2;
                    break;
                case 2:
                    weekDay = 3;
                    break;
                case 3:
                    weekDay = 4;
                    break;
                case 4:
                    weekDay = 5;
                    break;
                case 5:
                    weekDay = 6;
                    break;
                case 6:
                    weekDay = 7;
                    break;
                case 7:
                    weekDay = 1;
                    break;
                // Values outside 1 to 7 become -1, which no DAY_OF_WEEK equals, so they never
                // match.
                default:
                    break;
            }
            weekDays.add(weekDay);
        }
        return weekDays;
    }
}
