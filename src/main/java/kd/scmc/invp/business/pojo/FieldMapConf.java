/*
 * Turns a bill conversion configuration into three ordered rule maps keyed by target field: direct
 * copies from a source field, plain formulas, and conditional rules kept as JSON. getMatchSelector
 * builds a source query select list with a null placeholder per computed field and each formula
 * variable again under a "_XX" alias, the layout ExpressionCalcFunc.map expects. getTargetValue
 * applies the same rules in memory to one source record whose keys are the variable names. The
 * constructor registers GetRelationOrg for use inside formulas.
 */
package kd.scmc.invp.business.pojo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.scmc.invp.business.func.GetRelationOrg;

/**
 * 单据转换关系配置的解析存放，运行时使用其中的字段映射
 *
 */
public class FieldMapConf {

    private String sourceEntityNum;
    private String targetEntityNum;
    /**
     * Insertion order follows the configuration rows and fixes the order of sourceFields and
     * targetFields.
     */
    private Map<String, String> fieldMap = new LinkedHashMap<>();
    private Map<String, String> formulaMap = new LinkedHashMap<>();
    private Map<String, String> condExpressionMap = new LinkedHashMap<>();

    /**
     * sourceFields lines up by index with the first fieldMap.size() entries of targetFields, which
     * then lists formula targets and conditional targets.
     */
    private List<String> sourceFields = new ArrayList<>();
    private List<String> targetFields = new ArrayList<>();
    private FunctionManage functionManage;

    public FieldMapConf(DynamicObject fieldMapObj) {
        init(fieldMapObj);
        this.functionManage = FunctionManage.get();
        functionManage.addFunc("GetRelationOrg", new GetRelationOrg());
    }

    private void init(DynamicObject fieldMapObj) {
        // Entity numbers are the "id" values of the referenced source and target objects.
        sourceEntityNum = fieldMapObj.getDynamicObject("sourcebill").getString("id");
        targetEntityNum = fieldMapObj.getDynamicObject("targetobj").getString("id");
        DynamicObjectCollection colMaps = fieldMapObj.getDynamicObjectCollection("colsmap");
        for (DynamicObject colMap : colMaps) {
            String selectValue = colMap.getString("selectvalue");
            String targetField = colMap.getString("targetobjcol");
            // selectvalue "0" copies a field, "1" is a formula and "2" a conditional rule; other
            // values are ignored. It must not be null, since a switch on a null String throws
            // NullPointerException. A repeated target field in the same category replaces the
            // earlier entry.
            switch (selectValue) {
                case "0":
                    String sourceField = colMap.getString("sourcebillcol");
                    fieldMap.put(targetField, sourceField);
                    break;
                case "1":
                    String sourceFormula = colMap.getString("formula_tag");
                    // Only the expression text of the stored condition is kept.
                    CRCondition crCondition = SerializationUtils.fromJsonString(sourceFormula, CRCondition.class);
                    formulaMap.put(targetField, crCondition.getExpression());
                    break;
                case "2":
                    sourceFormula = colMap.getString("formula_tag");
                    // Kept as raw JSON and parsed again on every use.
                    condExpressionMap.put(targetField, sourceFormula);
                    break;
                default:
                    break;
            }
        }
        for (Map.Entry<String, String> fieldsEntry : fieldMap.entrySet()) {
            sourceFields.add(fieldsEntry.getValue());
            targetFields.add(fieldsEntry.getKey());
        }
        targetFields.addAll(formulaMap.keySet());
        targetFields.addAll(condExpressionMap.keySet());
    }

    /**
     * 构建查询源单的字段选择语句，公式中用到的变量以"_XX"后缀附加查询
     *
     * @param selectorFields 目标字段
     * @return 字段选择语句
     */
    public String getMatchSelector(List<String> selectorFields) {
        // Emits one select item per requested field, in request order, then the variable columns.
        // Example: fields [qty, amount, memo] with qty copied from srcqty, amount = price*qty and
        // memo unconfigured give "srcqty as qty,null as amount,null as memo" followed by "price as
        // price_XX" and "qty as qty_XX" in unspecified set order.
        StringBuilder selectorBuilder = new StringBuilder();
        // Needed to expand conditions into full formulas, exactly as evaluation does.
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(sourceEntityNum);
        // A set, so a variable used by several formulas is selected once.
        Set<String> formulaSelector = new HashSet<>();
        for (String selectorField : selectorFields) {
            if (selectorBuilder.length() > 0) {
                selectorBuilder.append(",");
            }
            if (targetFields.contains(selectorField)) {
                if (fieldMap.containsKey(selectorField)) {
                    selectorBuilder.append(fieldMap.get(selectorField)).append(" as ").append(
                            selectorField);
                }
                if (formulaMap.containsKey(selectorField)) {
                    // The placeholder reserves a column that the map function later fills.
                    selectorBuilder.append("null").append(" as ").append(selectorField);
                    String expression = formulaMap.get(selectorField);
                    String[] variables = FormulaEngine.extractVariables(expression);
                    for (String variable : variables) {
                        formulaSelector.add(
                                variable + " as " + variable + "_XX");
                    }
                }
                if (condExpressionMap.containsKey(selectorField)) {
                    selectorBuilder.append("null").append(" as ").append(selectorField);
                    String condExpression = condExpressionMap.get(selectorField);
                    CRValByConditions valByConditions = SerializationUtils.fromJsonString(condExpression,
                            CRValByConditions.class);
                    List<CRValByCondition> conditionItems = valByConditions.getItems();
                    for (CRValByCondition conditionItem : conditionItems) {
                        CRCondition condition = conditionItem.getCondition();
                        CRFormula formula = conditionItem.getFormula();
                        if (formula != null && StringUtils.isNotBlank(formula.getExpression())) {
                            String[] variables = FormulaEngine.extractVariables(formula.getExpression());
                            for (String variable : variables) {
                                formulaSelector.add(
                                        variable + " as " + variable + "_XX");
                            }
                        }
                        // Only ByCondition conditions are scanned for variables, matching which
                        // conditions are evaluated.
                        if (condition != null && CRValByConditionType.ByCondition.equals(conditionItem.getSelectType())) {
                            String condFormula = condition.buildFullFormula(dataEntityType);
                            if (StringUtils.isNotBlank(condFormula)) {
                                String[] variables = FormulaEngine.extractVariables(condFormula);
                                for (String variable : variables) {
                                    formulaSelector.add(
                                            variable + " as " + variable + "_XX");
                                }
                            }
                        }
                    }
                }
            } else {
                // Unconfigured fields still get a null column, so the query returns every
                // requested field.
                selectorBuilder.append("null").append(" as ").append(selectorField);
            }
        }
        // Variable columns go after all requested fields, so those keep their requested positions.
        if (!formulaSelector.isEmpty()) {
            if (selectorBuilder.length() > 0) {
                selectorBuilder.append(",");
            }
            selectorBuilder.append(String.join(",", formulaSelector));
        }
        return selectorBuilder.toString();
    }

    /**
     * 生成目标单据的一条记录
     *
     * @param sourceValue 源单记录
     * @return 目标单据记录
     */
    public Map<String, Object> getTargetValue(Map<String, Object> sourceValue) {
        // Evaluates the rules directly against sourceValue, whose keys serve both as source field
        // names for copies and as formula variables, without the "_XX" suffix.
        Map<String, Object> targetValue = new HashMap<>(16);
        BOSUDFunction[] bosUdFunctions = functionManage.getFuncMap().values().toArray(new BOSUDFunction[0]);
        // Looked up on each call; used to expand conditions.
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(sourceEntityNum);
        for (Map.Entry<String, String> fieldMapEntry : fieldMap.entrySet()) {
            String targetField = fieldMapEntry.getKey();
            String sourceField = fieldMapEntry.getValue();
            targetValue.put(targetField, sourceValue.get(sourceField));
        }

        // Formula results are written after copies, and conditional results after those, so a key
        // present in several maps ends with the later value.
        for (Map.Entry<String, String> formulaEntry : formulaMap.entrySet()) {
            String targetField = formulaEntry.getKey();
            String formula = formulaEntry.getValue();
            Object result = FormulaEngine.execExcelFormula(formula, sourceValue, bosUdFunctions);
            targetValue.put(targetField, result);
        }
        for (Map.Entry<String, String> condExpressionEntry : condExpressionMap.entrySet()) {
            String targetField = condExpressionEntry.getKey();
            String condExpression = condExpressionEntry.getValue();
            CRValByConditions valByConditions = SerializationUtils.fromJsonString(condExpression,
                    CRValByConditions.class);
            List<CRValByCondition> conditionItems = valByConditions.getItems();
            // First matching item wins, as in ExpressionCalcFunc.map, and a filter result must be
            // a Boolean. When no item matches, the target key is left out of the result rather
            // than set to null.
            for (CRValByCondition conditionItem : conditionItems) {
                CRCondition condition = conditionItem.getCondition();
                boolean condResult = true;
                if (condition != null && CRValByConditionType.ByCondition.equals(conditionItem.getSelectType())) {
                    String filterExpression = condition.buildFullFormula(entityType);
                    if (StringUtils.isNotBlank(filterExpression)) {
                        condResult = (Boolean) FormulaEngine.execExcelFormula(filterExpression, sourceValue, bosUdFunctions);
                    }
                }
                if (condResult) {
                    CRFormula formula = conditionItem.getFormula();
                    // A missing or blank formula stores null and still ends the search.
                    Object result = null;
                    if (formula != null && StringUtils.isNotBlank(formula.getExpression())) {
                        result = FormulaEngine.execExcelFormula(formula.getExpression(), sourceValue,
                                bosUdFunctions);
                    }
                    targetValue.put(targetField, result);
                    break;
                }
            }
        }
        return targetValue;
    }

    /**
     * 获取源单或者目标单据的字段
     *
     * @param entityNum 源单或者目标单据实体编码
     * @return 字段列表
     */
    public List<String> getFields(String entityNum) {
        // Returns the internal lists themselves, not copies. When source and target are the same
        // entity the source fields are returned; any other entity number yields a new empty list.
        List<String> fields = new ArrayList<>();
        if (!(sourceEntityNum.equals(entityNum) || targetEntityNum.equals(entityNum))) {
            return fields;
        }
        if (entityNum.equals(sourceEntityNum)) {
            return sourceFields;
        }
        return targetFields;
    }

    /**
     * 源单据实体编码
     */
    public String getSourceEntityNum() {
        return sourceEntityNum;
    }

    /**
     * 目标单据实体编码
     */
    public String getTargetEntityNum() {
        return targetEntityNum;
    }

    /**
     * The getters expose the live internal maps.
     */
    public Map<String, String> getFieldMap() {
        return fieldMap;
    }

    public Map<String, String> getFormulaMap() {
        return formulaMap;
    }

    public Map<String, String> getCondExpressionMap() {
        return condExpressionMap;
    }


}
