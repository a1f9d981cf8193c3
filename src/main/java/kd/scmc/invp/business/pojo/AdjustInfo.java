/*
 * Immutable value for one supply adjustment suggestion, holding its type code, the quantity to
 * move and the target date. All three are set once in the constructor and only read afterwards.
 */
package kd.scmc.invp.business.pojo;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 供应调整建议：类型A不调整、B建议提前、D建议延后，调整数量及调整到的日期
 */
public class AdjustInfo {

    private final String adjustType;

    private final BigDecimal adjustQty;

    private final Date adjustDate;

    public AdjustInfo(String adjustType, BigDecimal adjustQty, Date adjustDate) {
        this.adjustType = adjustType;
        this.adjustQty = adjustQty;
        this.adjustDate = adjustDate;
    }

    public String getAdjustType() {
        return adjustType;
    }

    public BigDecimal getAdjustQty() {
        return adjustQty;
    }

    public Date getAdjustDate() {
        return adjustDate;
    }
}
