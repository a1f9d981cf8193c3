package kd.scmc.invp.business.bean;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.algo.RowUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.entity.function.FunctionManage;
import kd.bos.entity.property.BasedataProp;
import kd.bos.formula.FormulaEngine;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 日均消耗量异常数据过滤：一行满足预处理规则（公式），且数量高于均值 overPercent% 以上或低于均值
 * underPercent% 以上时，该行不参与计算。
 */
public class DacExceptionFilter {

    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    /** 取数模型实体，公式变量（如 material.number）按它的字段解析 */
    private final String modelEntity;

    private final String formula;

    /** 高于此数量为异常；null 表示不检查 */
    private final BigDecimal overLimit;

    /** 低于此数量为异常；null 表示不检查 */
    private final BigDecimal underLimit;

    /**
     * A percentage of zero (an empty field) sets no limit on its side. Example: average 10, over
     * 50 and under 20 make quantities above 15 or below 8 abnormal.
     */
    public DacExceptionFilter(String modelEntity, String formula, BigDecimal avgBaseQty, BigDecimal overPercent,
                              BigDecimal underPercent) {
        this.modelEntity = modelEntity;
        this.formula = formula;
        this.overLimit = isSet(overPercent)
                ? avgBaseQty.multiply(HUNDRED.add(overPercent)).divide(HUNDRED) : null;
        this.underLimit = isSet(underPercent)
                ? avgBaseQty.multiply(HUNDRED.subtract(underPercent)).divide(HUNDRED) : null;
    }

    private static boolean isSet(BigDecimal percent) {
        return percent != null && percent.signum() != 0;
    }

    /**
     * True when the row is to be dropped: its quantity is abnormal and it satisfies the rule. A
     * blank rule holds for every row.
     */
    public boolean isFilterData(Row row, BigDecimal baseQty) {
        if (baseQty == null) {
            return false;
        }
        boolean abnormal = (overLimit != null && baseQty.compareTo(overLimit) > 0)
                || (underLimit != null && baseQty.compareTo(underLimit) < 0);
        if (!abnormal) {
            return false;
        }
        if (StringUtils.isBlank(formula)) {
            return true;
        }
        Map<String, Object> param = new HashMap<>(RowUtil.toMap(row));
        for (String variable : FormulaEngine.extractVariables(formula)) {
            if (!param.containsKey(variable)) {
                param.put(variable, resolve(param, variable));
            }
        }
        BOSUDFunction[] functions = FunctionManage.get().getFuncMap().values().toArray(new BOSUDFunction[0]);
        return Boolean.TRUE.equals(FormulaEngine.execExcelFormula(formula, param, functions));
    }

    /**
     * A variable such as "material.number": the row holds the referenced id under "material",
     * and the rest of the path is read from that base data.
     */
    private Object resolve(Map<String, Object> rowValues, String variable) {
        int dot = variable.indexOf('.');
        if (dot < 0) {
            return null;
        }
        String field = variable.substring(0, dot);
        Object pk = rowValues.get(field);
        MainEntityType modelType = MetadataServiceHelper.getDataEntityType(modelEntity);
        IDataEntityProperty property = modelType == null ? null : modelType.findProperty(field);
        if (pk == null || !(property instanceof BasedataProp)) {
            return null;
        }
        DynamicObject data = BusinessDataServiceHelper.loadSingleFromCache(pk,
                ((BasedataProp) property).getBaseEntityId());
        return data == null ? null : data.get(variable.substring(dot + 1));
    }
}
