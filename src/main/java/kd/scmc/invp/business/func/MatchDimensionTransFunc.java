/*
 * Copies each row of a DataSet unchanged except for one column, which receives the match key built
 * from the configured match fields. The result row meta is the input meta, so the target column
 * must already exist in it.
 */
package kd.scmc.invp.business.func;

import java.util.List;

import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;
import kd.scmc.invp.common.helper.InvPlanHelper;

/**
 * 匹配维度转换函数：把匹配字段的值拼成匹配键（InvPlanHelper.getMatchKey）写入目标列，
 * 如物料1001、无仓库得"1001$null$"
 */
public class MatchDimensionTransFunc extends MapFunction {

    private RowMeta rowMeta;
    private List<String> matchFields;
    private int targetIndex;

    public MatchDimensionTransFunc(RowMeta rowMeta, List<String> matchFields, String targetField) {
        this.rowMeta = rowMeta;
        this.matchFields = matchFields;
        this.targetIndex = rowMeta.getFieldIndex(targetField);
    }

    @Override
    public Object[] map(Row row) {
        Object[] values = RowUtil.toArray(row);
        // Whatever the target column held before is overwritten.
        values[targetIndex] = InvPlanHelper.getMatchKey(row, matchFields);
        return values;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
