package kd.scmc.invp.business.func;

import java.util.List;

import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 匹配维度转换函数：把匹配字段的值依次拼成匹配键写入目标列，
 * 格式与InvPlanHelper.getMatchKey相同，如物料1001、无仓库得"1001$null$"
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
        StringBuilder matchKeyBuilder = new StringBuilder();
        for (String matchField : matchFields) {
            Object fieldValue = row.get(matchField);
            if (fieldValue instanceof DynamicObject) {
                fieldValue = ((DynamicObject) fieldValue).get("id");
            }
            if (fieldValue == null) {
                fieldValue = "null";
            }
            matchKeyBuilder.append(fieldValue).append("$");
        }
        values[targetIndex] = matchKeyBuilder.toString();
        return values;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
