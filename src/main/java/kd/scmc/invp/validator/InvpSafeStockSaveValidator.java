/*
 * Checks on save that each record's matching dimension mapping agrees with its stock level
 * dimension. validate first runs cacheData, which batch-loads every referenced mapping config and
 * dimension by pk into the two instance maps. It then checks each record in turn. The required
 * fields come first, then whether the referenced objects were loaded. Last, the mapping's entry
 * rows must name each dimension item exactly once, with no unknown or repeated field. Missing
 * input becomes an error on the record, but a referenced object absent from the loaded maps throws
 * and ends validation for the whole batch.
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
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 安全库存保存校验器<br>
 * <dl>
 * <dd>1、库存水位维度中的所有维度必须都存在于匹配维度映射中，不能多也不能少</dd>
 * <dd>2、匹配维度映射分录中的映射字段不能重复</dd>
 * </dl>
 *
 */
public class InvpSafeStockSaveValidator extends AbstractValidator {
    // 匹配维度映射缓存数据
    private Map<Object, DynamicObject> matchCfgDymMap = new HashMap<>(16);
    // 库存水位维度缓存数据
    private Map<Object, DynamicObject> dimensionDymMap = new HashMap<>(16);

    public void validate() {
        ExtendedDataEntity[] dataEntities = this.dataEntities;
        // 缓存相关数据
        cacheData();
        // cacheData must have run before this loop, since every check reads the maps it fills.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // 库存水位维度和匹配维度映射进行匹配关系校验
            checkLevelToMatchCfgMapping(dataEntity);
        }
    }

    /**
     * 批量加载级联的相关数据，包括匹配维度映射和库存水位维度等
     *
     */
    private void cacheData() {
        // 匹配维度映射标识
        Set<Object> matchCfgPks = new HashSet<>(dataEntities.length);
        // 库存水位维度标识
        Set<Object> dimensionPks = new HashSet<>(dataEntities.length);
        // The pk sets drop repeats, so records sharing a mapping or dimension cause one load of
        // it.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject safeStockDym = dataEntity.getDataEntity();
            // 取出匹配维度映射
            DynamicObject matchCfg = safeStockDym.getDynamicObject("demmapping");
            if (matchCfg != null) {
                matchCfgPks.add(matchCfg.getPkValue());
            }
            // 取出库存水位维度
            DynamicObject dimension = safeStockDym.getDynamicObject("dimension");
            if (dimension != null) {
                dimensionPks.add(dimension.getPkValue());
            }
        }
        // 查询缓存匹配维度映射数据
        matchCfgDymMap = BusinessDataServiceHelper.loadFromCache(matchCfgPks.toArray(), "invp_matchmapping_config");
        // 查询库存水位维度信息
        dimensionDymMap = BusinessDataServiceHelper.loadFromCache(dimensionPks.toArray(),
            "msplan_plan_dimension");
    }

    /**
     * 库存水位维度和匹配维度映射进行匹配关系校验
     *
     * @param dataEntity
     * 单据数据
     */
    private void checkLevelToMatchCfgMapping(ExtendedDataEntity dataEntity) {
        DynamicObject safeStockDym = dataEntity.getDataEntity();
        // 取出匹配维度映射
        DynamicObject matchCfg = safeStockDym.getDynamicObject("demmapping");
        // 取出安全库存天数模型
        DynamicObject model = safeStockDym.getDynamicObject("consumptionmodel");
        // 必录数据是否缺失
        if (!checkBaseData(dataEntity, matchCfg, model)) {
            // Stops on missing required data so the lookups below never dereference a null mapping
            // or dimension.
            return;
        }
        // 匹配维度映射
        matchCfg = matchCfgDymMap.get(matchCfg.getPkValue());
        // 取出库存水位维度
        DynamicObject dimension = safeStockDym.getDynamicObject("dimension");
        // 取出缓存的库存水位维度信息
        dimension = dimensionDymMap.get(dimension.getPkValue());
        // 取出所有维度项
        Map<String, String> dimensionMap = getDimensions(dimension, dataEntity);
        // Errors from getDimensions and checkMatchCfg both accumulate on the same record.
        checkMatchCfg(dataEntity, matchCfg, dimensionMap);
    }

    /**
     * 必录数据校验
     *
     * @param dataEntity
     * 单据数据
     * @param matchCfg
     * 匹配维度映射
     * @param model
     * 安全库存天数模型
     * @return 是否继续
     */
    private boolean checkBaseData(ExtendedDataEntity dataEntity, DynamicObject matchCfg, DynamicObject model) {
        // Both required-field checks run before returning, so a record missing both the mapping
        // and the model gets two errors.
        boolean flag = false;
        if (matchCfg == null) {
            this.addErrorMessage(dataEntity,
                ResManager.loadKDString("请录入匹配维度映射。", "InvpSafeStockSaveValidator_1", "scmc-invp-form"));
            flag = true;
        }
        if (model == null) {
            this.addErrorMessage(dataEntity,
                ResManager.loadKDString("请录入安全库存天数模型。", "InvpSafeStockSaveValidator_12", "scmc-invp-form"));
            flag = true;
        }
        if (flag) {
            return false;
        }
        // 匹配维度映射
        if (matchCfgDymMap.get(matchCfg.getPkValue()) == null) {
            // A referenced mapping the batch load did not return throws instead of adding a record
            // error, which aborts validation of all records.
            throw new KDBizException(ResManager.loadKDString("数据异常，没有查寻到对应的匹配维度映射。",
                "InvpSafeStockSaveValidator_3", "scmc-invp-form"));
        }

        DynamicObject entity = dataEntity.getDataEntity();
        // 取出库存水位维度
        DynamicObject dimension = entity.getDynamicObject("dimension");
        // 库存水位维度必录
        if (dimension == null) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("库存水位维度不能为空，请检查后重新录入。",
                "InvpSafeStockSaveValidator_4", "scmc-invp-form"));
            return false;
        }
        // 库存水位维度
        if (dimensionDymMap.get(dimension.getPkValue()) == null) {
            throw new KDBizException(ResManager.loadKDString("数据异常，没有查寻到对应的库存水位维度。",
                "InvpSafeStockSaveValidator_5", "scmc-invp-form"));
        }
        return true;
    }

    /**
     * 匹配维度映射校验
     *
     * @param dataEntity
     * 单据数据
     * @param matchCfg
     * 匹配维度映射
     * @param dimensionMap
     * 库存水位维度维度项
     */
    private void checkMatchCfg(ExtendedDataEntity dataEntity, DynamicObject matchCfg,
        Map<String, String> dimensionMap) {
        // 取出目标实体
        DynamicObject targetEntity = matchCfg.getDynamicObject("tgtentity");
        // 映射字段key
        String fieldKey = "";
        // 映射字段名称
        String fieldKeyName = "";
        // Picks the entry column to compare by the target entity: tgtmatchfieldkey when it is
        // invp_invlevel, otherwise srcmatchfieldkey; the label names that column in errors.
        if ("invp_invlevel".equals(targetEntity.get("number"))) {
            fieldKey = "tgtmatchfieldkey";
            fieldKeyName = ResManager.loadKDString("目标实体字段", "InvpSafeStockSaveValidator_6", "scmc-invp-form");
        } else {
            fieldKey = "srcmatchfieldkey";
            fieldKeyName = ResManager.loadKDString("来源实体字段", "InvpSafeStockSaveValidator_7", "scmc-invp-form");
        }
        // 必须和库存水位信息中的水位维度完成完全匹配, 不允许多, 也不允许少
        Set<String> dimensions = new HashSet<>(dimensionMap.keySet());
        // 已出现的映射字段
        Set<String> levelFields = new HashSet<>(16);
        // dimensions starts with every dimension key; each matched row removes one, so whatever
        // remains at the end was mapped by no row.
        DynamicObjectCollection matchEntry = matchCfg.getDynamicObjectCollection("matchentry");
        for (int i = 0; i < matchEntry.size(); i++) {
            DynamicObject entry = matchEntry.get(i);
            // 匹配维度映射分录上的目标匹配字段和源匹配字段
            String matchEntryKey = entry.getString(fieldKey);
            // 映射字段不允许重复
            if (!levelFields.add(matchEntryKey)) {
                this
                    .addErrorMessage(
                        dataEntity,
                        String.format(
                            ResManager.loadKDString(
                                "匹配维度映射分录第%1$s行，%2$s不能重复，请检查后重新录入。",
                                "InvpSafeStockSaveValidator_11",
                                "scmc-invp-form",
                                new Object[0]),
                            Integer.valueOf(i + 1),
                            fieldKeyName));
                    continue;
            }
            // 分录字段需要去除点符号及前面字符，只取后面的字段名称
            if (matchEntryKey.contains("entryentity")) {
                // Keeps the text after the first dot, e.g. entryentity.f1 becomes f1; with no dot,
                // indexOf gives -1 and the whole key is kept.
                matchEntryKey = matchEntryKey.substring(matchEntryKey.indexOf(".") + 1);
            }
            // 和库存水位信息中的水位维度必须完成完全匹配
            if (!dimensions.remove(matchEntryKey)) {
                this.addErrorMessage(dataEntity, String.format(
                    ResManager.loadKDString("匹配维度映射分录第%1$s行，%2$s必须为库存水位信息中的水位"
                        + "维度字段，请检查后重新录入。",
                        "InvpSafeStockSaveValidator_8", "scmc-invp-form", new Object[0]),
                    Integer.valueOf(i + 1), fieldKeyName));
            }

        }

        // 和匹配维度映射中的维度映射完成完全匹配, 查看是否有遗漏
        for (String dimension : dimensions) {
            // The message uses the item's display name from getDimensions rather than its entity
            // key.
            String dimensionName = dimensionMap.get(dimension);
            this.addErrorMessage(dataEntity,
                String.format(ResManager.loadKDString("库存水位维度“%1$s”必须在匹配维度映"
                    + "射中配置"
                    + "，请检查后重新录入。", "InvpSafeStockSaveValidator_9", "scmc-invp-form",
                    new Object[0]),
                    dimensionName));
        }
    }

    /**
     * 取出全部维度项
     *
     * @param dimension
     * 库存水位维度
     */
    private Map<String, String> getDimensions(DynamicObject dimension, ExtendedDataEntity dataEntity) {
        // 取出维度项
        DynamicObjectCollection dimensions =
            dimension.getDynamicObjectCollection("entryentity");

        // Keyed by the associated object's number, so two rows with the same object keep only the
        // last row's name.
        Map<String, String> signToNameMap = new HashMap<>();
        for (int i = 0; i < dimensions.size(); i++) {
            DynamicObject row = dimensions.get(i);
            // 关联对象
            DynamicObject associationObject = row.getDynamicObject("associationobject");
            // A row without an associated object adds an error and is left out of the map, while
            // later rows are still read.
            if (associationObject == null) {
                this.addErrorMessage(
                    dataEntity,
                    String.format(ResManager.loadKDString(
                        "编码为“%1$s”的库存水位维度,分录第%2$s行关联对象不能为空，请检查后重新录入。",
                        "InvpSafeStockSaveValidator_10", "scmc-invp-form", new Object[0]),
                        dimension.getLocaleString("number"), Integer.valueOf(i + 1)));
            } else {
                // 关联对象标识
                String entityKey = associationObject.getString("number");
                // 物料分组标准标识 跳过
                if ("bd_materialgroupstandard".equals(entityKey)) {
                    // Material group standard items are left out of the map, so the mapping never
                    // has to cover them.
                    continue;
                }
                // 维度项名称
                String dimensionName = row.getString("dimensionname");
                // 库存水位信息维度项
                signToNameMap.put(entityKey, dimensionName);
            }
        }
        return signToNameMap;
    }
}
