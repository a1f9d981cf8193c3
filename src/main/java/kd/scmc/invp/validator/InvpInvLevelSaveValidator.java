/*
 * Validates inventory-level bills on save. For the save operation, checkImportSave first rejects
 * any bill whose status is not A. checkMustInput then requires that every dimension of the bill's
 * dimension setup, and every shown must-input field configured for its plan type, be filled on the
 * bill. All missing names of one bill are collected into a single message. checkMustInput walks
 * the full dataEntities array, so bills rejected for status are checked as well.
 */
package kd.scmc.invp.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.scmc.invp.common.helper.InvpLevelFactorHelper;
import kd.scmc.invp.common.helper.MrpMaterialGroupStandardHelper;

import org.apache.commons.collections4.keyvalue.MultiKey;
import org.apache.commons.collections4.map.MultiKeyMap;

/**
 *
 * @Description 库存水位保存校验器
 *
 */
public class InvpInvLevelSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(Arrays.asList(this.dataEntities));
        if (dataEntityList.size() == 0) {
            return;
        }
        this.checkImportSave(dataEntityList);

        //检查必录
        this.checkMustInput();
    }

    private void checkMustInput() {
        if (dataEntities != null) {
            // Field properties are resolved on the inventory-level entity type, which is fetched
            // once for the batch.
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType("invp_invlevel");

            StringBuilder errorBuilder = new StringBuilder();
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject billInfo = dataEntity.getDataEntity();
                //库存水位维度不为空
                DynamicObject dimension = billInfo.getDynamicObject("dimension");
                if (dimension != null) {
                    // Each dimension entry names an entity whose number is also looked up as a
                    // field key. Dimensions with no such field are skipped, and unfilled ones are
                    // listed by their dimension name.
                    List<MrpMaterialGroupStandardHelper.InvpInvDimensionEntry> entryList = MrpMaterialGroupStandardHelper.getInventoryDimension(dimension);
                    for (MrpMaterialGroupStandardHelper.InvpInvDimensionEntry entry : entryList) {
                        String entityNumber = entry.getAssociationobject();
                        IDataEntityProperty property = entityType.findProperty(entityNumber);
                        if (property != null) {
                            if (billInfo.get(property) == null) {
                                String fieldName = entry.getDimensionname();
                                if (errorBuilder.length() > 0) {
                                    errorBuilder.append(",");
                                }

                                errorBuilder.append("\"").append(fieldName).append("\"");
                            }
                        }
                    }
                }

                String planType = billInfo.getString("mainplantype");
                if (!StringUtils.isBlank(planType)) {
                    // Only the first part of each key, the field key, is collected. The set keeps
                    // each field once, even though the map holds both an isshow and an ismustinput
                    // setting per field.
                    MultiKeyMap<String, Boolean> cfgMap = InvpLevelFactorHelper.loadLevelFactorCtlMap("invp_invlevel", planType);
                    Set<String> fieldKeys = new HashSet<>(4);
                    for (MultiKey<? extends String> key : cfgMap.keySet()) {
                        fieldKeys.add(key.getKey(0));
                    }
                    for (String fieldKey : fieldKeys) {
                        IDataEntityProperty property = entityType.findProperty(fieldKey);
                        if (null == property) {
                            continue;
                        }
                        //只有显示的字段才校验必录
                        Boolean isshow = cfgMap.get(fieldKey, "isshow");
                        // A field counts as must-input only when it is also shown, so a hidden
                        // must-input field is never required.
                        Boolean ismustinput = cfgMap.get(fieldKey, "ismustinput") && isshow;
                        if (ismustinput) {
                            if (billInfo.get(property) == null) {
                                // Unlike dimensions, these fields are listed by property key
                                // rather than by display name.
                                String fieldName = property.getName();
                                if (errorBuilder.length() > 0) {
                                    errorBuilder.append(",");
                                }
                                errorBuilder.append("\"").append(fieldName).append("\"");
                            }
                        }
                    }
                }

                if (errorBuilder.length() > 0) {
                    // All missing names of one bill go into one error. For example, unfilled
                    // dimensions named Org and Material give the argument "Org","Material".
                    this.addMessage(dataEntity, ResManager.loadKDString("请按要求填写{0}。", "InvpInvLevelSaveValidator_34", "scmc-invp-form", errorBuilder.toString()), ErrorLevel.Error);
                }
                // Cleared after every bill so that names never carry over into the next bill's
                // message.
                errorBuilder.setLength(0);
            }
        }
    }

    /**
     * 检查保存操作的数据状态
     */
    private void checkImportSave(List<ExtendedDataEntity> dataEntityList) {
        String operateKey = this.getOperateKey();
        for (Iterator<ExtendedDataEntity> iterator = dataEntityList.iterator(); iterator.hasNext(); ) {
            ExtendedDataEntity dataEntity = iterator.next();
            String status = dataEntity.getDataEntity().getString("status");
            //保存时，数据必须是暂存的
            if ("save".equals(operateKey) && !"A".equals(status)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("只有暂存的数据才能保存。", "InvpInvLevelSaveValidator_0", "scmc-invp-form"));
                iterator.remove();
            }
        }
    }

}
