/*
 * Reads a planning dimension (msplan_plan_dimension) and returns its rows as pairs of associated
 * entity key and dimension name. The rows keep their entry order. The nested value class is
 * immutable once built.
 */
package kd.scmc.invp.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MrpMaterialGroupStandardHelper {

    /**
     * 库存水位维度的维度行（关联实体标识、维度名称），按行顺序。The reference on a bill may not carry
     * the entry rows, so the full dimension is loaded by its pk. A null dimension gives an empty
     * list.
     */
    public static List<InvpInvDimensionEntry> getInventoryDimension(DynamicObject dimension) {
        // A reference with no pk cannot be loaded, so it is treated like a null dimension and
        // yields an empty list.
        if (dimension == null || dimension.getPkValue() == null) {
            return new ArrayList<>(8);
        }
        return getInventoryDimensionByPk(dimension.getPkValue());
    }

    /**
     * 按维度pk加载完整的库存水位维度，返回其维度行（无关联实体的行跳过）；维度不存在时返回空列表。
     */
    public static List<InvpInvDimensionEntry> getInventoryDimensionByPk(Object dimensionPk) {
        List<InvpInvDimensionEntry> entryList = new ArrayList<>(8);
        // The load goes through the platform cache by pk, which gives the full entry rows even
        // when the passed reference lacks them. A pk with no record yields an empty list.
        DynamicObject fullDimension = BusinessDataServiceHelper.loadSingleFromCache(dimensionPk,
                "msplan_plan_dimension");
        if (fullDimension == null) {
            return entryList;
        }
        for (DynamicObject row : fullDimension.getDynamicObjectCollection("entryentity")) {
            String entityKey = row.getString("associationobject.number");
            // Rows without an associated entity number cannot be matched to a level field, so they
            // are dropped; the dimension name may still be null.
            if (entityKey != null && !entityKey.isEmpty()) {
                entryList.add(new InvpInvDimensionEntry(entityKey, row.getString("dimensionname")));
            }
        }
        return entryList;
    }

    /**
     * An immutable pair taken from one dimension row.
     */
    public static class InvpInvDimensionEntry {

        /** 关联实体标识，同库存水位上的字段标识 */
        private final String associationobject;

        /** 维度名称 */
        private final String dimensionname;

        public InvpInvDimensionEntry(String associationobject, String dimensionname) {
            this.associationobject = associationobject;
            this.dimensionname = dimensionname;
        }

        public String getAssociationobject() {
            return associationobject;
        }

        public String getDimensionname() {
            return dimensionname;
        }
    }
}
