/*
 * Turns a serialized FilterCondition into readable text for one entity. Each filter row is
 * rendered as its brackets, the field path's display names, the compare type and its values, and
 * rows are joined by the row's logic word. Field paths are resolved step by step through the
 * entity metadata, moving into a base data entity whenever a step is a base data field.
 */
package kd.scmc.invp.common.helper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.BasedataProp;
import kd.bos.servicehelper.MetadataServiceHelper;

public class FilterConditionHelper {

    /**
     * 过滤条件（FilterCondition 的 JSON）的文字描述，字段用实体上的显示名称。Example:
     * (物料.编码 = M01 或者 数量 > 5) 并且 组织 in 1,2. An empty or null condition gives "".
     */
    public static String translateJsonString(String filterJson, String entityNumber) {
        // A blank string or JSON that parses to null gives "", which callers such as
        // closeCallSetEntryFilter treat as "no condition".
        if (StringUtils.isBlank(filterJson)) {
            return "";
        }
        FilterCondition condition = SerializationUtils.fromJsonString(filterJson, FilterCondition.class);
        if (condition == null) {
            return "";
        }
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityNumber);
        StringBuilder desc = new StringBuilder();
        List<SimpleFilterRow> rows = condition.getFilterRow();
        // A condition with no rows also yields "", the same as a blank input.
        for (int i = 0; i < rows.size(); i++) {
            SimpleFilterRow row = rows.get(i);
            // The compare type is appended as the raw value stored on the row; only the field name
            // is translated to display text.
            desc.append(nz(row.getLeftBracket())).append(getFieldName(entityType, row.getFieldName()))
                    .append(' ').append(row.getCompareType());
            List<Object> values = row.getValue();
            // Values are joined by commas and a null element prints as "null"; a row without
            // values ends right after the compare type.
            if (values != null && !values.isEmpty()) {
                desc.append(' ').append(values.stream().map(String::valueOf).collect(Collectors.joining(",")));
            }
            desc.append(nz(row.getRightBracket()));
            // Row i's logic word links it to row i+1, so the last row's logic is ignored; only
            // "or" in any case gives 或者, and any other value, null included, gives 并且.
            if (i < rows.size() - 1) {
                desc.append("or".equalsIgnoreCase(row.getLogic()) ? " 或者 " : " 并且 ");
            }
        }
        return desc.toString();
    }

    /**
     * The display name of each step of a field path such as "material.number"; a step that is
     * not found keeps its key.
     */
    private static String getFieldName(MainEntityType entityType, String fieldPath) {
        StringBuilder name = new StringBuilder();
        MainEntityType type = entityType;
        // A null path becomes "", so the result is one empty key rather than an exception.
        for (String key : nz(fieldPath).split("\\.")) {
            // Once a step cannot be resolved, its type becomes null for base data steps, and every
            // later step then falls back to its raw key.
            IDataEntityProperty property = type == null ? null : type.findProperty(key);
            if (name.length() > 0) {
                name.append('.');
            }
            boolean named = property != null && property.getDisplayName() != null
                    && StringUtils.isNotBlank(property.getDisplayName().getLocaleValue());
            name.append(named ? property.getDisplayName().getLocaleValue() : key);
            // A base data step leads into its entity; an entry step stays in this one.
            if (property instanceof BasedataProp) {
                // For example, in "material.number", material is a base data field, so number is
                // looked up on the material entity and not on the bill.
                type = MetadataServiceHelper.getDataEntityType(((BasedataProp) property).getBaseEntityId());
            }
        }
        return name.toString();
    }

    /**
     * Lets a null bracket or path render as nothing instead of "null".
     */
    private static String nz(String text) {
        return text == null ? "" : text;
    }
}
