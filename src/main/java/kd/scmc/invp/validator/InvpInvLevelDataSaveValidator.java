/*
 * Validates inventory-level data bills on save. Each row must fill the dimension fields of the
 * bill's dimension setup, and no two rows may repeat the same dimension values. Entry fields that
 * the level-factor control marks as must-input must not hold a numeric zero. validate works on a
 * copy of the entity array. checkBaseData removes from that copy any bill without a dimension or
 * with unfilled row dimensions, so checkMustInput, which runs second, only sees the rest. When the
 * entry type has no sequence property, nothing is checked.
 */
package kd.scmc.invp.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntryType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.scmc.invp.common.consts.InventoryDimension;
import kd.scmc.invp.common.helper.BalKeyHelper;
import kd.scmc.invp.common.helper.InvpLevelFactorHelper;
import kd.scmc.invp.common.helper.ModelFilterHelper;

import org.apache.commons.collections4.keyvalue.MultiKey;
import org.apache.commons.collections4.map.MultiKeyMap;

public class InvpInvLevelDataSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(Arrays.asList(this.dataEntities));
        if (dataEntityList.size() == 0) {
            return;
        }

        // Only the first bill's type is inspected, so whether to skip is decided once for the
        // whole batch.
        DynamicObject firstData = dataEntityList.get(0).getDataEntity();
        IDataEntityType dataEntityType = firstData.getDataEntityType();
        EntryProp entryProp = (EntryProp) dataEntityType.getProperties().get("entryentity");
        IDataEntityProperty seqProp = ((EntryType) entryProp.getItemType()).getSeqProperty();
        //单据没有序号就不进行校验
        if (seqProp == null) {
            return;
        }

        // checkSaveData fills these with the organization and material ids found on rows.
        Set<Long> orgSet = new HashSet<>(16);
        Set<Long> materielSet = new HashSet<>(16);
        this.checkBaseData(dataEntityList, orgSet, materielSet);
        this.checkMustInput(dataEntityList);
    }

    private void checkMustInput(List<ExtendedDataEntity> dataEntityList) {
        // Keyed by mainplantype, so bills of one plan type share a single lookup of the control
        // map and field resolution.
        Map<String, Set<IDataEntityProperty>> cacheMap = new HashMap<>(4);
        for (ExtendedDataEntity extendedDataEntity : dataEntityList) {
            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
            String mainplantype = dynamicObject.getString("mainplantype");
            //按计划类型缓存必录字段
            Set<IDataEntityProperty> mustInputFields = cacheMap.get(mainplantype);
            if (null == mustInputFields) {
                MultiKeyMap<String, Boolean> fieldCtlMap = InvpLevelFactorHelper.loadLevelFactorCtlMap("invp_invleveldata", mainplantype, "ismustinput");
                mustInputFields = this.getMustInputFields(fieldCtlMap);
                cacheMap.put(mainplantype, mustInputFields);
            }
            //库存水位数据
            DynamicObjectCollection rows = dynamicObject.getDynamicObjectCollection("entryentity");
            // Every must-input field is tested on every row. The message quotes the row's own seq
            // value, not its position.
            for (DynamicObject row : rows) {
                for (IDataEntityProperty mustInputField : mustInputFields) {
                    Object val = row.get(mustInputField.getName());
                    // Zero is tested with compareTo, so scale is ignored: 0.00 counts as zero.
                    // Null and non-numeric values raise nothing here.
                    if (val instanceof BigDecimal && ((BigDecimal) val).compareTo(BigDecimal.ZERO) == 0) {
                        String name = mustInputField.getDisplayName().getDefaultItem();
                        String format = String.format(ResManager.loadKDString("第%d行：字段“%s”值需要大于0。",
                                "InvpInvLevelSaveValidator_3", "scmc-invp-form"), row.getInt("seq"), name);
                        this.addErrorMessage(extendedDataEntity, format);
                    } else if (val instanceof Number && BigDecimal.ZERO.compareTo(new BigDecimal(String.valueOf(val))) == 0) {
                        String name = mustInputField.getDisplayName().getDefaultItem();
                        String format = String.format(ResManager.loadKDString("第%d行：字段“%s”值需要大于0。",
                                "InvpInvLevelSaveValidator_3", "scmc-invp-form"), row.getInt("seq"), name);
                        this.addErrorMessage(extendedDataEntity, format);
                    }
                }
            }
        }
    }

    private Set<IDataEntityProperty> getMustInputFields(MultiKeyMap<String, Boolean> fieldCtlMap) {
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("invp_invleveldata");
        Set<IDataEntityProperty> fields = new HashSet<>(fieldCtlMap.size());
        // Only the first part of each key, the field key, is read, and its value is the flag that
        // decides inclusion.
        for (Map.Entry<MultiKey<? extends String>, Boolean> entry : fieldCtlMap.entrySet()) {
            //字段key
            String field = entry.getKey().getKey(0);
            //是否必录 
            Boolean isMustInput = entry.getValue();
            //根据字段key查出字段，只保留分录上的字段
            IDataEntityProperty property = RowDataModel.findProperty(mainEntityType, field);
            // Keys that resolve to no property, or to a header field, are dropped because the
            // check runs on entry rows only.
            if (property != null && property.getParent() instanceof EntryType && isMustInput) {
                fields.add(property);
            }
        }
        return fields;
    }

    private void checkBaseData(List<ExtendedDataEntity> dataEntityList, Set<Long> orgSet, Set<Long> materielSet) {
        for (Iterator<ExtendedDataEntity> iterator = dataEntityList.iterator(); iterator.hasNext(); ) {
            ExtendedDataEntity dataEntity = iterator.next();
            DynamicObject inventory = dataEntity.getDataEntity();
            if (inventory.getDynamicObject("dimension") == null) {
                addErrorMessage(dataEntity, ResManager.loadKDString("请录入库存水位维度。", "InvpSafeStockSaveValidator_0", "scmc-invp-form"));
                // Removed like a bill with row errors, so the must-input check later skips it.
                iterator.remove();
                continue;
            }

            // The dimension setup is wrapped by its primary key. checkSaveData takes the entity
            // keys and names of its dimensions from that wrapper.
            Object dimension = inventory.getDynamicObject("dimension").getPkValue();
            InventoryDimension dim = new InventoryDimension(dimension);

            DynamicObjectCollection entryentity = inventory.getDynamicObjectCollection("entryentity");

            List<String> errList = checkSaveData(entryentity, dim, orgSet, materielSet);

            // A bill with any unfilled dimension value gets every message recorded and is then
            // removed from the list the must-input step uses.
            if (!errList.isEmpty()) {
                for (String err : errList) {
                    addErrorMessage(dataEntity, err);
                }
                iterator.remove();
            }
            // Runs for every bill that has a dimension, including one just removed for row errors,
            // so overlap messages can appear alongside missing-value ones.
            this.diffDimension(dataEntity);
        }
    }

    /**
     * 保存前数据校验
     *
     * @param rows         单据体数据
     * @param dim          库存水位维度设置
     * @param orgSet
     * @param materielSet
     * @return 错误信息集合
     */
    private List<String> checkSaveData(DynamicObjectCollection rows, InventoryDimension dim, Set<Long> orgSet, Set<Long> materielSet) {
        // Collects messages across all rows of one bill; each row can add one message per unfilled
        // dimension.
        List<String> errResults = new ArrayList<>(4);

        Map<String, String> entityToNameMap = dim.getEntityToNameMap();
        boolean hasAll = dim.hasMtAndGrp();

        //检查填写数据的合法性
        for (DynamicObject row : rows) {
            int seq = row.getInt("seq");

            if (row.getDynamicObject("bos_org") != null) {
                orgSet.add(row.getDynamicObject("bos_org").getLong("id"));
            }
            if (row.getDynamicObject("bd_material") != null) {
                materielSet.add(row.getDynamicObject("bd_material").getLong("id"));
            }
            //校验水位维度
            for (Map.Entry<String, String> entry : entityToNameMap.entrySet()) {
                DynamicObject val = row.getDynamicObject(entry.getKey());
                //同时有物料和物料分组维度时，物料可以不填
                if (val == null) {
                    // When hasAll is true, an empty bd_material column is allowed. Every other
                    // dimension column must be filled: for example, an empty org column on the row
                    // with seq 2 gives one message for row 2.
                    if (!(hasAll && "bd_material".equals(entry.getKey()))) {
                        String format = String.format(ResManager.loadKDString("请填写第%d行：“%s”。", "InvpInvLevelDataSaveValidator_1", "scmc-invp-form", new Object[0]), seq, entry.getValue());
                        errResults.add(format);
                    }
                }
            }
            if (!errResults.isEmpty()) {
            }
        }
        if (errResults.isEmpty()) {
            // An empty result becomes the shared immutable empty list; the caller only reads it.
            return Collections.emptyList();
        }
        return errResults;
    }

    private void diffDimension(ExtendedDataEntity dataEntity) {
        DynamicObject invlevelDataDym = dataEntity.getDataEntity();

        Map<String, Integer> dimensionMap = new HashMap<>(4);

        //加载完整的库存水位维度
        DynamicObject dimension = ModelFilterHelper.loadFullDym(invlevelDataDym.getDynamicObject("dimension"));
        DynamicObjectCollection dimensions = dimension.getDynamicObjectCollection("entryentity");
        Set<String> dimensionFields = new HashSet<>();
        // The field keys are the association-object numbers of the dimension rows. The set drops
        // repeats, so each field counts once in a row's key.
        for (DynamicObject row : dimensions) {
            String entityKey = row.getString("associationobject.number");
            dimensionFields.add(entityKey);
        }
        DynamicObjectCollection rows = invlevelDataDym.getDynamicObjectCollection("entryentity");
        for (int rowIdx = 0; rowIdx < rows.size(); rowIdx++) {
            DynamicObject row = rows.get(rowIdx);
            Map<String, Object> keyMap = new HashMap<>(4);
            for (String dimensionField : dimensionFields) {
                Object val = row.get(dimensionField);
                // Reference fields contribute their primary key and plain fields their raw value,
                // so rows are compared by record identity, not by object instance.
                if (val instanceof DynamicObject) {
                    keyMap.put(dimensionField, ((DynamicObject) val).getPkValue());
                } else {
                    keyMap.put(dimensionField, val);
                }
            }
            //按维度值组合判断分录行是否重复
            String key = BalKeyHelper.calKeyStr(keyMap);
            // The first row with a key is remembered, and each later row with the same key is
            // reported against it by 1-based position, not seq. For example, duplicates at indexes
            // 0 and 2 report row 3 as overlapping row 1.
            if (dimensionMap.containsKey(key)) {
                int seq = dimensionMap.get(key);
                this.addErrorMessage(dataEntity, ResManager.loadKDString("分录{0}行：与分录行{1}数据范围重叠。", "InvpInvLevelDataSaveValidator_0", "scmc-invp-form", rowIdx + 1, seq + 1));
            } else {
                dimensionMap.put(key, rowIdx);
            }
        }
    }
}
