/*
 * Fills the four priority columns of each inventory row from an InvSupplyPolicy and leaves every
 * other value as read. The result meta equals the input meta, so all four columns must already be
 * present in it.
 */
package kd.scmc.invp.business.func;

import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;
import kd.scmc.invp.business.pojo.InvSupplyPolicy;

/**
 * 供应排序函数：按库存供应策略填写即时库存的优先级列，值越小越先使用。
 * priority为库存组织，supplypriority为仓库（仓位），invstatuspriority为库存状态，invtypepriority为库存类型
 */
public class SupplyOrderFunc extends MapFunction {

    private RowMeta rowMeta;
    private InvSupplyPolicy supplyPolicy;

    public SupplyOrderFunc(RowMeta rowMeta, InvSupplyPolicy supplyPolicy) {
        this.rowMeta = rowMeta;
        this.supplyPolicy = supplyPolicy;
    }

    @Override
    public Object[] map(Row row) {
        Object[] values = RowUtil.toArray(row);
        // The column indexes are looked up by name on every row. A dimension the policy leaves
        // unrestricted yields 0, and a value outside the policy yields Integer.MAX_VALUE.
        values[rowMeta.getFieldIndex("priority")] = supplyPolicy.getOrgPriority(row.get("invorg"));
        // When the policy lists a warehouse row together with this location, that row's priority
        // wins over the warehouse-only priority.
        values[rowMeta.getFieldIndex("supplypriority")] =
                supplyPolicy.getWarehousePriority(row.get("supplywarehouse"), row.get("supplylocation"));
        values[rowMeta.getFieldIndex("invstatuspriority")] = supplyPolicy.getInvStatusPriority(row.get("invstatus"));
        values[rowMeta.getFieldIndex("invtypepriority")] = supplyPolicy.getInvTypePriority(row.get("invtype"));
        return values;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
