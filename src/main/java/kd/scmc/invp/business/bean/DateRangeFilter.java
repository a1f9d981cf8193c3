package kd.scmc.invp.business.bean;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

import kd.bos.orm.query.QFilter;

/**
 * 日均消耗量计算的统计区间：基准日期（今天往前 preYear 年）之前第 start 天到第 end 天（含），
 * 以及该区间的系数。Example: today 2024-05-31, preYear 0, start 30, end 1 gives
 * [2024-05-01, 2024-05-31), 30 days.
 */
public class DateRangeFilter {

    /** 区间起始日（含） */
    private final Date fromDate;

    /** 区间结束日的次日（不含） */
    private final Date toDate;

    private final int periodDays;

    private final BigDecimal factor;

    public DateRangeFilter(Date today, Integer preYear, Integer start, Integer end, BigDecimal factor) {
        int startDays = start == null ? 0 : start;
        int endDays = end == null ? 0 : end;
        // The larger offset is the earlier day, whichever field holds it.
        int farDays = Math.max(startDays, endDays);
        int nearDays = Math.min(startDays, endDays);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(today);
        calendar.add(Calendar.YEAR, -(preYear == null ? 0 : preYear));
        calendar.add(Calendar.DAY_OF_MONTH, -farDays);
        this.fromDate = calendar.getTime();
        calendar.add(Calendar.DAY_OF_MONTH, farDays - nearDays + 1);
        this.toDate = calendar.getTime();
        // Both ends count, so the period is never zero.
        this.periodDays = farDays - nearDays + 1;
        this.factor = factor == null ? BigDecimal.ONE : factor;
    }

    /**
     * dateField >= 起始日 and dateField < 结束日次日
     */
    public QFilter getQFilter(String dateField) {
        return new QFilter(dateField, ">=", fromDate).and(dateField, "<", toDate);
    }

    public BigDecimal getPeriodDays() {
        return BigDecimal.valueOf(periodDays);
    }

    public BigDecimal getFactor() {
        return factor;
    }
}
