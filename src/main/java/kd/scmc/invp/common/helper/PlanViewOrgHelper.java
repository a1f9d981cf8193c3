package kd.scmc.invp.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.filter.FilterColumn;

public class PlanViewOrgHelper {

    /**
     * 列表常用过滤的组织默认为当前组织。The org column is the one whose field is orgFieldKey or
     * a property of it (e.g. "bizorg.name"); without a current org nothing changes.
     *
     * @param entityNumber 列表实体标识
     */
    public static void setDefaultOrgItem(String entityNumber, List<FilterColumn> commonFilterColumns,
                                         String orgFieldKey) {
        long orgId = RequestContext.get().getOrgId();
        if (orgId == 0L || commonFilterColumns == null) {
            return;
        }
        for (FilterColumn column : commonFilterColumns) {
            String fieldName = column.getFieldName();
            if (orgFieldKey.equals(fieldName) || (fieldName != null && fieldName.startsWith(orgFieldKey + "."))) {
                List<Object> defaultValues = new ArrayList<>(1);
                defaultValues.add(orgId);
                column.setDefaultValues(defaultValues);
            }
        }
    }
}
