/*
 * Reads inventory-level factor settings from invp_levelfactor and turns them into form behavior.
 * getFieldMap maps factor ids to the property names they point at on invp_invlevel.
 * loadLevelFactorCtlMap collects, per related field key, the isshow, islock and ismustinput flags
 * for one plan type and entity; showFields applies those flags to a view and returns the names it
 * shows, and hideFields hides, disables and un-requires the other listed fields that are neither
 * excluded nor in that shown set. getFieldMap and showFields resolve each field key against entity
 * metadata and skip keys that are blank or match no property.
 */
package kd.scmc.invp.common.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.invp.common.consts.CommonConst;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.keyvalue.MultiKey;
import org.apache.commons.collections4.map.MultiKeyMap;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Description: 水位维度辅助
 */
public class InvpLevelFactorHelper {

    /**
     * Default flags used when loadLevelFactorCtlMap is given none; each name is also an alias in
     * its select list, so any flag passed in must be one of these three.
     */
    private static String[] FLAGS = new String[]{"isshow", "islock", "ismustinput"};

    /**
     * 获取水位维度关联字段映射
     */
    public static Map<Long, String> getFieldMap(Collection<Long> factorIdList, String plantype) {
        //获取水位维度配置
        QFilter qFilter = new QFilter("id", "in", factorIdList);
        qFilter.and("entryentity.relentity", "=", "invp_invlevel");
        qFilter.and("entryentity.plantype", "=", plantype);

        Map<Long, String> resultMap = new HashMap<>(4);
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("invp_invlevel");
        // One row comes back per matching factor entry; a factor with several matching entries is
        // put once per entry, so the last one read decides its field name.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(InvpLevelFactorHelper.class.getName(),
            "invp_levelfactor", "id,number,entryentity.relfieldkey as relfieldkey", qFilter.toArray(), null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String fieldKey = row.getString("relfieldkey");
                if (StringUtils.isBlank(fieldKey)) {
                    continue;
                }

                // The key is resolved through the invp_invlevel metadata and the map stores the
                // property's name rather than the raw key.
                IDataEntityProperty property = RowDataModel.findProperty(mainEntityType, fieldKey);
                if (null == property) {
                    continue;
                }

                Long key = row.getLong("id");
                resultMap.put(key, property.getName());
            }
        }

        return resultMap;
    }

    /**
     * 根据水位维度设置显示控制字段
     */
    public static Set<String> showFields(IFormView view, String planType) {
        Set<String> showFields = new HashSet<>(4);
        String entityType = view.getEntityId();
        String status = (String) view.getModel().getValue("status");
        // Only a bill whose status equals CommonConst.STATUS_SAVE gets its enable state changed
        // below; any other status keeps the enable state the view already has.
        boolean isDraft = status.equals(CommonConst.STATUS_SAVE);

        QFilter qFilter = PlanTypeHelper.buildFilter(planType);
        qFilter.and("enable", "=", Boolean.TRUE);
        qFilter.and("entryentity.plantype", "=", planType);
        qFilter.and("entryentity.relentity", "=", entityType);
        // Loaded with the default three flags, so each field key has an entry for isshow, islock
        // and ismustinput for the reads below.
        MultiKeyMap<String, Boolean> cfgMap = loadLevelFactorCtlMap(entityType, planType);
        Set<String> fieldKeys = new HashSet<>(4);
        // The map is keyed by field key and flag name; collecting the first key part into a set
        // visits each field once.
        for (MultiKey<? extends String> key : cfgMap.keySet()) {
            fieldKeys.add(key.getKey(0));
        }
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityType);

        for (String fieldKey : fieldKeys) {
            IDataEntityProperty property = RowDataModel.findProperty(mainEntityType, fieldKey);
            if (null == property) {
                continue;
            }

            // 字段标识
            String fieldName = property.getName();
            //是否显示
            Boolean isshow = cfgMap.get(fieldKey, "isshow");
            //是否锁定
            Boolean islock = cfgMap.get(fieldKey, "islock") && isshow;
            //必须填写
            Boolean ismustinput = cfgMap.get(fieldKey, "ismustinput") && isshow;
            // Lock and required are ANDed with isshow, so a hidden field is never required and in
            // a draft is left enabled: isshow false with islock true gives setEnable(true).
            if (isshow) {
                showFields.add(fieldName);
            }

            view.setVisible(isshow, fieldName);
            if (isDraft) {
                view.setEnable(!islock, fieldName);
            }

            // Required is set only when the control is a FieldEdit; other controls get visibility
            // and enable state alone.
            Control control = view.getControl(fieldName);
            if (control instanceof FieldEdit) {
                FieldEdit fieldEdit = (FieldEdit) control;
                fieldEdit.setMustInput(ismustinput);
            }
        }
        return showFields;
    }


    /**
     * 加载水位表的因子 对页面控件的配置状态
     */
    public static MultiKeyMap<String, Boolean> loadLevelFactorCtlMap(String entityType, String planType, String... ctlFields) {
        MultiKeyMap<String, Boolean> cfgMap = new MultiKeyMap<>();

        //默认查询所有状态
        if (ArrayUtils.isEmpty(ctlFields)) {
            // ArrayUtils.isEmpty is true for both a null and a zero-length varargs array, so
            // calling with no flags loads all three.
            ctlFields = FLAGS;
        }
        // Only enabled factors with an entry for this plan type and entity are read;
        // PlanTypeHelper.buildFilter supplies the rest of the condition.
        QFilter qFilter = PlanTypeHelper.buildFilter(planType);
        qFilter.and("enable", "=", Boolean.TRUE);
        qFilter.and("entryentity.plantype", "=", planType);
        qFilter.and("entryentity.relentity", "=", entityType);
        //只查询field的值
        String selectFields = "entryentity.relfieldkey as relfieldkey,entryentity.isshow as isshow," +
                "entryentity.islock as islock,entryentity.ismustinput as ismustinput";
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(InvpLevelFactorHelper.class.getName(),
                "invp_levelfactor", selectFields, qFilter.toArray(), null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String fieldKey = row.getString("relfieldkey");
                if (StringUtils.isBlank(fieldKey)) {
                    continue;
                }
                // Each row writes one entry per flag under its field key; when several rows share
                // a key, the row read last decides each flag.
                for (String ctlField : ctlFields) {
                    Boolean flagVal = row.getBoolean(ctlField);
                    cfgMap.put(fieldKey, ctlField, flagVal);
                }
            }
        }
        return cfgMap;
    }


    /**
     * 隐藏显示
     */
    public static void hideFields(IFormView view, Collection<String> entryFields, Collection<String> excludeFields, Collection<String> showFields) {
        List<String> hideFields = new ArrayList<>(4);
        // A field is hidden only when it is neither excluded nor shown: with entries a, b, c,
        // excluded a and shown b, only c is hidden.
        for (String entryField : entryFields) {
            if (excludeFields.contains(entryField)) {
                continue;
            }
            if (showFields.contains(entryField)) {
                continue;
            }
            hideFields.add(entryField);
        }
        // With nothing left to hide the view is not touched.
        if (CollectionUtils.isNotEmpty(hideFields)) {
            view.setVisible(Boolean.FALSE, hideFields.toArray(new String[0]));
            view.setEnable(Boolean.FALSE, hideFields.toArray(new String[0]));

            for (String hideField : hideFields) {
                Control control = view.getControl(hideField);
                if (control instanceof FieldEdit) {
                    FieldEdit fieldEdit = (FieldEdit) control;
                    fieldEdit.setMustInput(Boolean.FALSE);
                    // Required is cleared on the control and also on its bound property when that
                    // is a FieldProp or BasedataProp, so neither still marks the hidden field as
                    // required.
                    IDataEntityProperty prop = fieldEdit.getProperty();
                    if (prop instanceof FieldProp) {
                        FieldProp fieldProp = (FieldProp) prop;
                        fieldProp.setMustInput(Boolean.FALSE);
                    } else if (prop instanceof BasedataProp) {
                        BasedataProp fieldProp = (BasedataProp) prop;
                        fieldProp.setMustInput(Boolean.FALSE);
                    }
                }
            }
        }
    }

}
