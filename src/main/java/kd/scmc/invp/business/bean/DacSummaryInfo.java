package kd.scmc.invp.business.bean;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 日均消耗量计算：一个维度下取数行数量的合计与平均值（异常数据过滤的比较基准）
 */
public class DacSummaryInfo {

    private BigDecimal sum = BigDecimal.ZERO;

    private long count;

    /**
     * Adds one row's quantity; a null quantity is not counted.
     */
    public void add(BigDecimal qty) {
        if (qty == null) {
            return;
        }
        sum = sum.add(qty);
        count++;
    }

    /**
     * The average per row at scale 4, HALF_UP; zero when nothing was added.
     */
    public BigDecimal avg() {
        if (count == 0) {
            return BigDecimal.ZERO;
        }
        return sum.divide(BigDecimal.valueOf(count), 4, RoundingMode.HALF_UP);
    }
}
