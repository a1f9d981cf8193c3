/*
 * Wraps a model registration object. The constructor indexes one FieldMapConf per data source
 * entry by the source entity's id and asks ModelFilterHelper for the per-source filters. The
 * output result mapping is built only on first request, and SupplyModel reads further fields
 * through getModelInfo.
 */
package kd.scmc.invp.business.pojo;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.scmc.invp.common.helper.ModelFilterHelper;

/**
 * 需求模型（模型注册invp_model_register）：各数据源单据到模型的字段映射、数据源过滤条件，及需求到计划建议的成单映射。
 * 字段映射需已加载完整（InvPlanHelper.getInvPlanSchemeDynamicObj）。
 */
public class DemandModel {

    private DynamicObject modelInfo;
    // 数据源实体编码 -> 字段映射
    private Map<String, FieldMapConf> fieldMapConfMap = new HashMap<>();
    // 数据源实体编码 -> 过滤条件
    private Map<String, QFilter> dataSourceFilterMap;
    private FieldMapConf resultMapConf;

    public DemandModel(DynamicObject modelInfo) {
        this.modelInfo = modelInfo;
        for (DynamicObject dsEntry : modelInfo.getDynamicObjectCollection("entryentityds")) {
            // The source entity's id is the map key, so two entries with the same source keep only
            // the last mapping.
            String entityNum = dsEntry.getDynamicObject("srcbillds").getString("id");
            fieldMapConfMap.put(entityNum, new FieldMapConf(dsEntry.getDynamicObject("billfieldmap")));
        }
        // Built once per model; getDataSourceFilter only reads from this map, and an unknown
        // entity yields null.
        dataSourceFilterMap = ModelFilterHelper.buildSrcDataFilter(modelInfo);
    }

    /**
     * 数据源单据到模型的字段映射，未配置的数据源返回null
     */
    public FieldMapConf getFieldMapConf(String entityNum) {
        return fieldMapConfMap.get(entityNum);
    }

    /**
     * 数据源配置的过滤条件，未设置时为1=1
     */
    public QFilter getDataSourceFilter(String entityNum) {
        return dataSourceFilterMap.get(entityNum);
    }

    /**
     * 成单映射：需求模型 -> 计划建议（outputresult）
     */
    public FieldMapConf getResultMapConf() {
        // Created on first call and reused afterwards, with no synchronization.
        if (resultMapConf == null) {
            resultMapConf = new FieldMapConf(modelInfo.getDynamicObject("outputresult"));
        }
        return resultMapConf;
    }

    protected DynamicObject getModelInfo() {
        return modelInfo;
    }
}
