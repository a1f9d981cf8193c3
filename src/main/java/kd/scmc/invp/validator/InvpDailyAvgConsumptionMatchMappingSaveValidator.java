/*
 * Checks on save that each bill's match-dimension mapping covers exactly the dimensions of its
 * inventory-level dimension setup. cacheData loads all referenced mapping and dimension records in
 * one batch per type into the two maps, and the per-bill checks look the bill's references up
 * there, so cacheData must run first. For each bill, checkBaseData stops on missing references.
 * getDimensions turns the dimension's rows into a map from entity key to display name.
 * checkMatchCfg ticks those keys off against the mapping's entry rows and reports duplicate keys,
 * unknown keys and keys left unmapped.
 */
package kd.scmc.invp.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @Description 匹配维度映射校验器
 */
public class InvpDailyAvgConsumptionMatchMappingSaveValidator extends AbstractValidator {

    /**
     * LOGGER
     */
    private static Log logger = LogFactory.getLog(InvpDailyAvgConsumptionMatchMappingSaveValidator.class);

    /**
     * Keyed by primary key. cacheData replaces both maps wholesale before any check reads them.
     */
    private Map<Object, DynamicObject> matchCfgDymMap = new HashMap<>(16);
    private Map<Object, DynamicObject> dimensionDymMap = new HashMap<>(16);

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.dataEntities;
        this.cacheData();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            this.checkLevelToMatchCfgMapping(dataEntity);
        }
    }

    /**
     * 批量加载匹配维度映射和库存水位维度数据
     */
    private void cacheData() {
        // The sets drop repeated primary keys, so bills that share one mapping or dimension cause
        // a single load of that record.
        Set<Object> matchCfgPks = new HashSet<>(dataEntities.length);
        Set<Object> dimensionPks = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject billDym = dataEntity.getDataEntity();
            //匹配维度映射
            DynamicObject matchCfg = billDym.getDynamicObject("matchdimension");
            // A bill with no reference adds nothing here; checkBaseData reports it later.
            if (matchCfg != null) {
                matchCfgPks.add(matchCfg.getPkValue());
            }
            //库存水位维度
            DynamicObject dimension = billDym.getDynamicObject("dimension");
            if (dimension != null) {
                dimensionPks.add(dimension.getPkValue());
            }
        }
        // A referenced key with no entry in the returned map later makes checkBaseData throw.
        matchCfgDymMap = BusinessDataServiceHelper.loadFromCache(matchCfgPks.toArray(), "invp_matchmapping_config");
        dimensionDymMap = BusinessDataServiceHelper.loadFromCache(dimensionPks.toArray(), "msplan_plan_dimension");
    }

    private void checkLevelToMatchCfgMapping(ExtendedDataEntity dataEntity) {
        DynamicObject billDym = dataEntity.getDataEntity();
        DynamicObject dimension = billDym.getDynamicObject("dimension");
        //匹配维度映射
        DynamicObject matchCfg = billDym.getDynamicObject("matchdimension");
        // A false result means an error was already recorded for this bill, so the mapping
        // comparison is skipped.
        if (!this.checkBaseData(dataEntity, dimension, matchCfg)) {
            return;
        }
        // Replaces the bill's reference objects with the records loaded in cacheData, whose
        // mapping entries and dimension rows are read below.
        matchCfg = matchCfgDymMap.get(matchCfg.getPkValue());
        dimension = dimensionDymMap.get(dimension.getPkValue());
        //库存水位维度信息的维度
        Map<String, String> dimensionMap = this.getDimensions(dimension, dataEntity);
        checkMatchCfg(dataEntity, matchCfg, dimensionMap);
    }

    /**
     * Both missing references are reported before returning, so a bill lacking both gets two
     * messages. A reference that is set but absent from the loaded maps aborts the whole
     * validation with an exception instead of a per-bill error.
     */
    private boolean checkBaseData(ExtendedDataEntity dataEntity, DynamicObject dimension, DynamicObject matchCfg) {
        boolean flag = false;
        if (dimension == null) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("请录入库存水位维度。", "InvpSafeStockSaveValidator_0", "scmc-invp-form"));
            flag = true;
        }
        if (matchCfg == null) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("请录入匹配维度映射。", "InvpSafeStockSaveValidator_1", "scmc-invp-form"));
            flag = true;
        }
        if (flag) {
            return false;
        }
        if (matchCfgDymMap.get(matchCfg.getPkValue()) == null) {
            throw new KDBizException(ResManager.loadKDString("数据异常，没有查寻到对应的匹配维度映射。",
                    "InvpSafeStockSaveValidator_3", "scmc-invp-form"));
        }
        if (dimensionDymMap.get(dimension.getPkValue()) == null) {
            throw new KDBizException(ResManager.loadKDString("数据异常，没有查寻到对应的库存水位维度。",
                    "InvpSafeStockSaveValidator_5", "scmc-invp-form"));
        }
        return true;
    }

    private void checkMatchCfg(ExtendedDataEntity dataEntity, DynamicObject matchCfg, Map<String, String> dimensionMap) {
        //目标实体
        DynamicObject targetEntity = matchCfg.getDynamicObject("tgtentity");
        //匹配维度映射分录行上要校验的字段key
        String fieldKey = "";
        String fieldKeyName = "";
        // A mapping whose target entity is the inventory-level entity is checked on its
        // target-side field keys; any other mapping is checked on its source-side keys.
        // fieldKeyName only labels the messages.
        if ("invp_invlevel".equals(targetEntity.get("number"))) {
            fieldKey = "tgtmatchfieldkey";
            fieldKeyName = ResManager.loadKDString("目标实体字段", "InvpSafeStockSaveValidator_6", "scmc-invp-form");
        } else {
            fieldKey = "srcmatchfieldkey";
            fieldKeyName = ResManager.loadKDString("来源实体字段", "InvpSafeStockSaveValidator_7", "scmc-invp-form");
        }
        //库存水位维度中的水位维度 
        Set<String> dimensions = new HashSet<>(dimensionMap.keySet());

        //用来判断分录中的【实体字段】不能重复
        Set<String> levelFields = new HashSet<>(16);

        DynamicObjectCollection matchEntry = matchCfg.getDynamicObjectCollection("matchentry");
        for (int i = 0; i < matchEntry.size(); i++) {
            DynamicObject entry = matchEntry.get(i);
            String matchEntryKey = entry.getString(fieldKey);
            // A repeated key is only reported. It is not stripped and does not remove anything
            // from the dimension set a second time.
            if (!levelFields.add(matchEntryKey)) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("匹配维度映射分录第%1$s行，%2$s不能重复，请检查后重新录入。",
                        "InvpSafeStockSaveValidator_11", "scmc-invp-form"), i + 1, fieldKeyName));
            } else {
                // Everything after the first dot is kept, so a key such as entryentity.bd_material
                // becomes bd_material and can match the association-object numbers from
                // getDimensions.
                if (matchEntryKey.contains("entryentity")) {
                    matchEntryKey = matchEntryKey.substring(matchEntryKey.indexOf(".") + 1);
                }
                //已匹配的水位维度从集合中移除，剩下的即为未配置的维度
                if (!dimensions.remove(matchEntryKey)) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("匹配维度映射分录第%1$s行，%2$s必须为库存水位信息中的水位维度字段，请检查后重新录入。",
                            "InvpSafeStockSaveValidator_8", "scmc-invp-form"), i + 1, fieldKeyName));
                }
            }
        }
        // Every key still left was never matched by any entry row, and each one gets its own
        // message showing its display name.
        for (String dimension : dimensions) {
            String dimensionName = dimensionMap.get(dimension);
            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("库存水位信息的水位维度“%1$s”必须在匹配维度映射中配置，请检查后重新录入。",
                    "InvpSafeStockSaveValidator_9", "scmc-invp-form"), dimensionName));
        }
    }

    private Map<String, String> getDimensions(DynamicObject dimension, ExtendedDataEntity dataEntity) {
        // Keys are association-object numbers and values are the rows' dimension names. A later
        // row with the same number overwrites the earlier name.
        DynamicObjectCollection dimensions = dimension.getDynamicObjectCollection("entryentity");
        Map<String, String> signToNameMap = new HashMap<>();
        for (int i = 0; i < dimensions.size(); i++) {
            DynamicObject row = dimensions.get(i);
            DynamicObject associationObject = row.getDynamicObject("associationobject");
            // A row without an association object is reported with its 1-based position and left
            // out of the map, so the mapping does not need to cover it.
            if (associationObject == null) {
                this.addErrorMessage(dataEntity,
                        String.format(ResManager.loadKDString("编码为“%1$s”的库存水位维度,分录第%2$s行关联对象不能为空，请检查后重新录入。",
                                "InvpSafeStockSaveValidator_10", "scmc-invp-form"),
                                dimension.getLocaleString("number"), i + 1));
            } else {
                String entityKey = associationObject.getString("number");
                //物料分组标准不作为水位维度
                if (!"bd_materialgroupstandard".equals(entityKey)) {
                    String dimensionName = row.getString("dimensionname");
                    signToNameMap.put(entityKey, dimensionName);
                }
            }
        }
        return signToNameMap;
    }

}
