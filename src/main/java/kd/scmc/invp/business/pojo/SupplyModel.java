/*
 * DemandModel that also exposes the mapping from plan suggestions back to the supply model. The
 * mapping is read from the same registration object and built on first call.
 */
package kd.scmc.invp.business.pojo;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 供应模型：与需求模型同为模型注册，数据源映射及过滤相同；另有计划建议到供应模型的映射（outputmappingsupply），
 * 新生成的建议按它转为供应参与匹配
 */
public class SupplyModel extends DemandModel {

    private FieldMapConf result2supMapConf;

    public SupplyModel(DynamicObject modelInfo) {
        super(modelInfo);
    }

    public FieldMapConf getResult2supMapConf() {
        if (result2supMapConf == null) {
            result2supMapConf = new FieldMapConf(getModelInfo().getDynamicObject("outputmappingsupply"));
        }
        return result2supMapConf;
    }
}
