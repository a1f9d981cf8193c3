/*
 * Fills computed columns of each dataset row. map gathers the columns ending in "_XX" into a
 * variable map with that suffix removed, evaluates every plain formula into its target column,
 * then for every conditional rule writes the formula result of the first matching item. The row
 * layout is unchanged, so each target column must already be present, as the "null as field"
 * placeholders from FieldMapConf.getMatchSelector provide. The constructor registers
 * GetRelationOrg so formulas can call it by that name.
 */
package kd.scmc.invp.business.func;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.botp.CRValByCondition;
import kd.bos.entity.botp.CRValByConditionType;
import kd.bos.entity.botp.CRValByConditions;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.entity.function.FunctionManage;
import kd.bos.formula.FormulaEngine;

/**
 * 计算表达式函数，用于根据表达式列和条件表达式列获取结果
 *
 */
public class ExpressionCalcFunc extends MapFunction {

    /**
     * Serves both for column lookups and as the output layout, so output columns match input
     * columns one for one.
     */
    private RowMeta rowMeta;
    private Map<String, String> formulaMap;
    private Map<String, String> condExpressionMap;
    private FunctionManage functionManage;
    MainEntityType dataEntityType;

    public ExpressionCalcFunc(MainEntityType dataEntityType, RowMeta rowMeta, Map<String, String> formulaMap,
                              Map<String, String> condExpressionMap) {
        this.rowMeta = rowMeta;
        this.formulaMap = formulaMap;
        this.condExpressionMap = condExpressionMap;
        this.dataEntityType = dataEntityType;
        this.functionManage = FunctionManage.get();
        functionManage.addFunc("GetRelationOrg", new GetRelationOrg());
    }

    @Override
    public Object[] map(Row row) {
        // Columns such as "qty_XX", added by getMatchSelector as "qty as qty_XX", become the
        // formula variable "qty".
        Map<String, Object> rowMap = RowUtil.toMap(row);
        Map<String, Object> param = new HashMap<>();
        rowMap.forEach((field, value) -> {
            if (field.endsWith("_XX")) {
                param.put(field.replace("_XX", ""), value);
            }
        });
        // Values in rowMeta order; results are written into this array, which is returned as the
        // new row.
        Object[] objArr = RowUtil.toArray(row);
        BOSUDFunction[] bosUdFunctions = functionManage.getFuncMap().values().toArray(new BOSUDFunction[0]);
        // 计算公式函数
        for (Map.Entry<String, String> fieldExpression : formulaMap.entrySet()) {
            Object result = FormulaEngine.execExcelFormula(fieldExpression.getValue(), param, bosUdFunctions);
            objArr[rowMeta.getFieldIndex(fieldExpression.getKey())] = result;
        }

        // 计算条件表达式函数
        for (Map.Entry<String, String> condExpressionEntry : condExpressionMap.entrySet()) {
            String condExpression = condExpressionEntry.getValue();
            CRValByConditions valByConditions = SerializationUtils.fromJsonString(condExpression,
                    CRValByConditions.class);
            List<CRValByCondition> conditionItems = valByConditions.getItems();
            // Items are tried in order and the first match wins: with items [qty>0 gives qty*2, no
            // condition gives 0], qty=5 writes 10, while qty=-1 falls through and writes 0. If
            // nothing matches, the column keeps its input value.
            for (CRValByCondition conditionItem : conditionItems) {
                CRCondition condition = conditionItem.getCondition();
                boolean condResult = true;
                // Only ByCondition items with a condition are filtered; any other item, or a blank
                // filter, counts as a match. The filter result is cast to Boolean.
                if (condition != null && CRValByConditionType.ByCondition.equals(conditionItem.getSelectType())) {
                    String filterExpression = condition.buildFullFormula(dataEntityType);
                    if (StringUtils.isNotBlank(filterExpression)) {
                        condResult = (Boolean) FormulaEngine.execExcelFormula(filterExpression, param, bosUdFunctions);
                    }
                }
                if (condResult) {
                    CRFormula formula = conditionItem.getFormula();
                    // A missing or blank formula writes null into the column but still ends the
                    // search.
                    Object result = null;
                    if (formula != null && StringUtils.isNotBlank(formula.getExpression())) {
                        result = FormulaEngine.execExcelFormula(formula.getExpression(), param, bosUdFunctions);
                    }
                    objArr[rowMeta.getFieldIndex(condExpressionEntry.getKey())] = result;
                    break;
                }
            }
        }
        return objArr;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

}
