/*
 * Turns configuration objects (dimension schemes, models, field mappings and advanced-filter JSON)
 * into ORM filters, select strings and field maps, and runs the matching queries. getInvLevelIds
 * finds enabled inventory-level ids for a scheme, and getDimensionMap reads their dimension
 * values. buildModelDimensionQFilter combines those values with a target-to-source BidiMap from
 * buildFieldMap or buildCommonFieldMap into one filter. buildSrcDataFilter and buildSelectFields
 * each produce per-entity maps keyed by source bill number, and loadDataSet and loadUnionDataSet
 * consume them. Configuration references are reloaded through loadFullDym before their entries are
 * read.
 */
package kd.scmc.invp.common.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.invp.common.consts.CommonConst;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;
import org.apache.commons.collections4.map.MultiKeyMap;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @desc: 模型过滤有关的工具类
 * @NAME：ModelFilterHelper
 */

public class ModelFilterHelper {


    /**
     * 根据维度定义，查询库存等级的各维度字段值
     * 每个Map以维度字段为Key，并以"invlevelid"存放库存等级id。
     *
     * @param dacSchemeDym 维度方案动态对象
     * @param invLevelList 库存等级id列表
     * @return 维度字段值列表
     */
    static List<Map<String, Object>> getDimensionMap(
            DynamicObject dacSchemeDym,
            List<Object> invLevelList
    ) {
        // Gets one map per inventory-level row returned by the query below.
        List<Map<String, Object>> mapList = new ArrayList<>(5);
        // The scheme only holds a reference to the dimension, so it is reloaded to reach its
        // entryentity rows.
        DynamicObject dimension = ModelFilterHelper.loadFullDym(dacSchemeDym.getDynamicObject("dimension"));
        DynamicObjectCollection dimensions = dimension.getDynamicObjectCollection("entryentity");
        // A set, so a dimension field configured twice is selected and copied only once; the
        // capacity is just a sizing hint.
        Set<String> dimensionKeys = new HashSet<>(invLevelList.size() * 2);
        for (DynamicObject row : dimensions) {
            //获取维度字段
            String entityKey = row.getString("associationobject.number");
            dimensionKeys.add(entityKey);
        }
        StringBuilder builder = new StringBuilder("id");
        // With dimensions material and warehouse the select becomes "id,material,warehouse"; the
        // column order follows the HashSet and is unspecified.
        String selectFields = String.join(",", dimensionKeys);
        builder.append(",").append(selectFields);
        QFilter filter = new QFilter("id", "in", invLevelList);
        try (DataSet invLevelData = QueryServiceHelper.queryDataSet(
                ModelFilterHelper.class.getName(), "invp_invlevel",
                builder.toString(), filter.toArray(), null)) {
            while (invLevelData.hasNext()) {
                Row row = invLevelData.next();
                Map<String, Object> map = new HashMap<>(4);
                for (String dimensionKey : dimensionKeys) {
                    map.put(dimensionKey, row.get(dimensionKey));
                }
                // Each map ends up like {material=…, warehouse=…, invlevelid=<id>}, so callers can
                // look up values by dimension field name.
                map.put("invlevelid", row.get("id"));
                mapList.add(map);
            }
        }
        return mapList;
    }


    /**
     * 根据当前条件在库存维度表中找到所有可行的 库存维度组合id
     *
     * @param schemeDym 库存维度方案DY
     * @return 库存等级id列表
     */
    static List<Object> getInvLevelIds(DynamicObject schemeDym) {
        String planType = schemeDym.getString("mainplantype");
        DynamicObject dimension = ModelFilterHelper.loadFullDym(schemeDym.getDynamicObject("dimension"));
        // Organisations come from a multi-select field, whose rows carry the chosen org under
        // fbasedataid.
        DynamicObjectCollection bosOrgCollection = schemeDym.getDynamicObjectCollection("bosorg");
        List<Long> planner = ModelFilterHelper.getMulSelectBaseDataId(schemeDym.getDynamicObjectCollection("planner"));
        List<Long> planGrp = ModelFilterHelper.getMulSelectBaseDataId(schemeDym.getDynamicObjectCollection("plangroup"));
        //获得组织
        Set<Object> orgs = new HashSet<>(bosOrgCollection.size() * 2);
        bosOrgCollection.forEach(org -> orgs.add(org.getLong("fbasedataid.id")));

        QFilter filter = new QFilter("mainplantype", "=", planType);
        filter.and("dimension", "=", dimension.getPkValue());
        filter.and("bos_org", "in", orgs);
        // An empty planner or plan group selection adds no condition, which means every planner or
        // group is accepted rather than none.
        if (planner.size() > 0) {
            filter.and("planner", "in", planner);
        }
        if (planGrp.size() > 0) {
            filter.and("plangroup", "in", planGrp);
        }
        // 高级过滤条件
        String filterJson = schemeDym.getString("selectrulejson_tag");
        // The advanced rule is stored as serialized FilterCondition JSON and is compiled against
        // invp_invlevel metadata before being ANDed in; a blank rule adds nothing.
        if (!StringUtils.isBlank(filterJson)) {
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType("invp_invlevel");
            FilterCondition condition = SerializationUtils.fromJsonString(filterJson, FilterCondition.class);
            FilterBuilder filterBuilder = new FilterBuilder(entityType, condition);
            filterBuilder.buildFilter();
            filter.and(filterBuilder.getQFilter());
        }
        // Only enabled inventory levels qualify, whatever the other conditions match.
        filter.and("enable", "=", CommonConst.STATUS_ENABLE);

        //返回对应的维度id
        try (DataSet invLevelData = QueryServiceHelper.queryDataSet(
                ModelFilterHelper.class.getName(), "invp_invlevel",
                "id", filter.toArray(), null)) {

            // The ids are read as Long but returned as List<Object> so they can feed the "in"
            // filter of getDimensionMap directly.
            List<Object> invLevelIds = new ArrayList<>(64);

            while (invLevelData.hasNext()) {
                Row row = invLevelData.next();
                Long levelId = row.getLong("id");
                invLevelIds.add(levelId);
            }
            return invLevelIds;
        }
    }

    /**
     * 给定一个维度参数对应的模型维度匹配设置配置行，生成此行的过滤条件
     *
     * @param dimensionMatchDym 模型维度匹配定义动态对象
     * @param dimensionValMap   维度值的映射
     * @param fieldMap          字段映射
     * @return 过滤条件
     */
    public static QFilter buildModelDimensionQFilter(
            DynamicObject dimensionMatchDym,
            Map<String, Object> dimensionValMap,
            BidiMap<String, String> fieldMap
    ) {
        // The rows are assembled as filter text and parsed once at the end. Each row contributes
        // its left bracket, its own filter and its right bracket, and it is joined to the previous
        // row by the previous row's logic value. For example, row 1 (leftbracket "(", logic "or")
        // and row 2 (rightbracket ")") give "( f1 or f2 )"; the last row's logic is never used.
        StringBuilder stringBuilder = new StringBuilder();

        String sourceEntity = dimensionMatchDym.getString("srcentity.number");
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(sourceEntity);
        DynamicObjectCollection rows = dimensionMatchDym.getDynamicObjectCollection("matchentry");
        String logic = "";
        for (DynamicObject row : rows) {
            String targetField = row.getString("tgtmatchfieldkey");
            String sourceField = row.getString("srcmatchfieldkey");
            // The source field is resolved on the source entity and cast to a base-data property.
            // Its name keys the dimension value map, while the target field key is translated
            // through fieldMap into the field that is actually filtered.
            BasedataProp property = (BasedataProp) RowDataModel.findProperty(entityType, sourceField);
            String fieldName = property.getName();
            String srcFieldName = fieldMap.get(targetField);
            String matchtype = row.getString("matchtype");
            Object matchVal = dimensionValMap.get(fieldName);
            String leftBracket = row.getString("leftbracket");
            String rightBracket = row.getString("rightbracket");
            QFilter qFilter;
            // Match type "A" compares the mapped field directly to the dimension value; every
            // other type goes through a group lookup.
            if ("A".equals(matchtype)) {
                qFilter = new QFilter(srcFieldName, "=", matchVal);
            } else {
                DynamicObject matchGroup = row.getDynamicObject("matchgroup");
                String groupObjNumber = matchGroup == null ? null : matchGroup.getString("groupobj.number");
                // If the property's own base entity is the group object, the value is a group and
                // member data is looked up; otherwise the value is data and its groups are looked
                // up.
                if (property.getBaseEntityId().equals(groupObjNumber)) {
                    // 组反查数据
                    qFilter = buildQFilterWithGroup2Data(matchGroup, srcFieldName, matchVal);
                } else {
                    // 数据判断组
                    qFilter = buildQFilterWithData2Group(matchGroup, srcFieldName, matchVal);
                }
            }
            // Nothing is joined before the first row, so a leading logic word never appears.
            if (stringBuilder.length() != 0) {
                stringBuilder.append(logic);
            }
            logic = row.getString("logic");
            stringBuilder.append(leftBracket);
            // A missing group or value yields null; substituting 1=2 makes that row false while
            // keeping the bracket and logic text well formed.
            if (null == qFilter) {
                //如果没有过滤条件，当前就不通过
                qFilter = new QFilter("1", "=", 2);
            }
            // Padding with spaces keeps the filter text from running into the adjacent logic word
            // or bracket.
            stringBuilder.append(StringUtils.wrap(qFilter.toString(), " "));
            stringBuilder.append(rightBracket);
        }
        return QFilter.of(stringBuilder.toString());

    }

    /**
     * 使用物料属性判断物料组构造QFilter
     *
     * @param groupEntity 组属性
     * @param srcField    源字段
     * @param matchVal    物料值
     * @return 物料字段的从属判断过滤条件
     */
    public static QFilter buildQFilterWithData2Group(DynamicObject groupEntity, String srcField, Object matchVal) {
        // No group setting or no value means no filter; the caller treats null as never matching.
        if (null == groupEntity || null == matchVal) {
            return null;
        }
        String groupType = (String) groupEntity.getDynamicObject("groupobj").getPkValue();
        String dataType = (String) groupEntity.getDynamicObject("dataobj").getPkValue();
        //调用数据分组服务
        Map<Long, List<Long>> groupMap = (Map<Long, List<Long>>) DispatchServiceHelper.invokeBizService(
                "mpscmm", "mscommon", "DataGroupService",
                "getGroupIds",
                new Object[]{dataType, Collections.singleton(matchVal), groupType}
        );
        return new QFilter(srcField, "in", groupMap.get(matchVal));

    }

    /**
     * 使用物料组反推物料构造QFilter
     *
     * @param groupEntity 物料组
     * @param srcField    源字段
     * @param matchVal    物料值
     * @return 物料字段的从属判断过滤条件
     */
    public static QFilter buildQFilterWithGroup2Data(DynamicObject groupEntity, String srcField, Object matchVal) {
        if (null == groupEntity || null == matchVal) {
            return null;
        }
        // Reloaded in full because relationtype, keys and object numbers are read below.
        groupEntity = loadFullDym(groupEntity);
        String type = groupEntity.getString("relationtype");
        // For "in", the data entity stores the group key itself, so data ids are selected where
        // the group key equals the value. Otherwise a separate relation entity links group to
        // data, and its datakey column supplies the ids. An empty result gives an "in" over an
        // empty list.
        if ("in".equals(type)) {
            String dataEntity = groupEntity.getString("dataobj.number");
            String groupkey = groupEntity.getString("groupkey");
            DynamicObjectCollection collection = QueryServiceHelper.query(dataEntity, "id",
                    new QFilter(groupkey, "=", matchVal).toArray());
            List<Object> ids = collection.stream().map(item -> (item.get("id"))).collect(Collectors.toList());
            return new QFilter(srcField, "in", ids);
        } else {
            String relationEntity = groupEntity.getString("relationobj.number");
            String datakey = groupEntity.getString("datakey");
            String groupkey = groupEntity.getString("groupkey");
            DynamicObjectCollection collection = QueryServiceHelper.query(relationEntity, datakey,
                    new QFilter(groupkey, "=", matchVal).toArray());
            List<Object> ids = collection.stream().map(item -> (item.get(datakey))).collect(Collectors.toList());
            return new QFilter(srcField, "in", ids);

        }
    }

    /**
     * 将多个过滤条件切换为一个过滤条件
     *
     * @param filterList 过滤条件list
     * @param isAnd      是否且过滤
     * @return 拼合的过滤条件
     */
    public static QFilter joinFilter(List<QFilter> filterList, boolean isAnd) {
        // A null or empty list gives null, which mergeFilter passes through to its caller.
        if (CollectionUtils.isEmpty(filterList)) {
            return null;
        } else {
            // Builds on copy() results rather than the list's own filters, so the and/or calls are
            // made on the copies. For [a, b, c] with isAnd true the result is a AND b AND c.
            QFilter qFilter = filterList.get(0).copy();
            for (int i = 1; i < filterList.size(); i++) {
                if (isAnd) {
                    qFilter.and(filterList.get(i).copy());
                } else {
                    qFilter.or(filterList.get(i).copy());
                }
            }
            return qFilter;
        }
    }

    /**
     * 从单据数据源配置中抓取数据过滤条件
     *
     * @param cfgDym 单据数据源动态对象
     * @return 实体字段-过滤条件Map
     */
    public static Map<String, QFilter> buildSrcDataFilter(DynamicObject cfgDym) {

        Map<String, QFilter> map = new HashMap<>(4);

        // Produces one entry per data-source row, keyed by source bill number; if two rows name
        // the same bill, the later row's filter replaces the earlier one.
        DynamicObjectCollection rows = cfgDym.getDynamicObjectCollection("entryentityds");
        for (DynamicObject row : rows) {
            String entityKey = row.getDynamicObject("srcbillds").getString("number");
            String filterJson = row.getString("filtervalueds");
            //若为空，直接设为过滤条件为"1=1"
            QFilter filter;

            if (StringUtils.isBlank(filterJson)) {
                // 1=1 matches every row, so a source without a configured filter still has a
                // non-null filter for loadDataSet.
                filter = new QFilter("1", "=", 1);
            } else {
                FilterCondition condition = SerializationUtils.fromJsonString(filterJson, FilterCondition.class);
                FilterBuilder filterBuilder = new FilterBuilder(
                        MetadataServiceHelper.getDataEntityType(entityKey), condition);
                filterBuilder.buildFilter();
                filter = filterBuilder.getQFilter();
            }
            // 当前实体在当前单元体中应用的过滤条件
            map.put(entityKey, filter);
        }
        return map;

    }

    /**
     * 根据给定的模型，构建出源数据实体的所有选择字段（特别是特殊字段）
     * 根据模型中指定的单据字段mapping
     *
     * @param cfgDym 当前模型
     * @return 实体-选择字段串 的Map
     */
    public static Map<String, String> buildSelectFields(
            DynamicObject cfgDym) {

        Map<String, String> map = new HashMap<>(4);

        DynamicObjectCollection rows = cfgDym.getDynamicObjectCollection("entryentityds");
        for (DynamicObject row : rows) {
            // 单据映射在哪个实体（单据）中
            String entityKey = row.getDynamicObject("srcbillds").getString("number");

            DynamicObject fieldMappingDym =
                    loadFullDym(row.getDynamicObject("billfieldmap"));
            DynamicObjectCollection fieldRows = fieldMappingDym.getDynamicObjectCollection("colsmap");
            //select field
            StringJoiner selectFields = new StringJoiner(",");
            for (DynamicObject fieldRow : fieldRows) {
                // 目标单据中的字段
                String targetobjcol = fieldRow.getString("targetobjcol");
                String sourcebillcol = fieldRow.getString("sourcebillcol");
                // 实体字段映射设置（简单字段映射）
                if (StringUtils.isNotBlank(sourcebillcol)) {
                    // A plain column mapping becomes an aliased select, e.g. source "qty" to
                    // target "demandqty" gives "qty as demandqty", so result columns carry target
                    // names.
                    selectFields.add(sourcebillcol + " as " + targetobjcol);
                } else {
                    String formula = fieldRow.getString("formula_tag");
                    // Without a source column, the formula expression is used. A dotted path is
                    // selected under the target alias, and an expression equal to the entity key
                    // is selected as a quoted string constant. Any other expression is skipped, so
                    // that target column is absent.
                    CRCondition condition = SerializationUtils.fromJsonString(formula, CRCondition.class);
                    if (StringUtils.isNotBlank(condition.getExpression())) {
                        String field = condition.getExpression();

                        if (field.contains(".")) {
                            selectFields.add(field + " as " + targetobjcol);
                        } else if (entityKey.equals(field)) {
                            //固定值，加引号即可
                            selectFields.add("'" + field + "' as " + targetobjcol);
                        }
                    }
                }
            }
            map.put(entityKey, selectFields.toString());
        }
        return map;

    }

    /**
     * 加载数据集
     *
     * @param entityKey    实体key
     * @param fieldMap     实体-选择字段串 的Map
     * @param qFilter      附加的过滤条件
     * @return 查询结果
     */
    public static DataSet loadDataSet(
            String entityKey,
            Map<String, String> fieldMap,
            QFilter qFilter
    ) {
        // The select string comes from buildSelectFields for the same entity key. qFilter is
        // dereferenced, so it must not be null, and the caller is responsible for closing the
        // returned DataSet.
        String selectFields = fieldMap.get(entityKey);
        return QueryServiceHelper.queryDataSet(
                ModelFilterHelper.class.getName(),
                entityKey, selectFields,
                qFilter.toArray(),
                null);
    }

    /**
     * 加载数据集，并使用union合并
     *
     * @param entityKeySet 实体key Set
     * @param fieldMap     实体-选择字段串 的Map
     * @param filterMap    附加过滤条件Map
     * @return 查询后的union集
     */
    public static DataSet loadUnionDataSet(
            Set<String> entityKeySet,
            Map<String, String> fieldMap,
            Map<String, QFilter> filterMap
    ) {
        List<DataSet> dataSetList = new ArrayList<>(entityKeySet.size());
        for (String entityKey : entityKeySet) {
            // Each entity needs an entry in filterMap; buildSrcDataFilter supplies one for every
            // configured source.
            QFilter qFilter = filterMap.get(entityKey);
            DataSet dataSet = ModelFilterHelper.loadDataSet(entityKey, fieldMap, qFilter);
            dataSetList.add(dataSet);
        }

        // The first data set is combined with each following one in set iteration order; the
        // target-field aliases from buildSelectFields give each entity's data set the same column
        // names.
        DataSet returnDataSet = CollectionUtils.get(dataSetList, 0);
        for (int i = 1; i < dataSetList.size(); i++) {
            returnDataSet = returnDataSet.union(dataSetList.get(i));
        }
        return returnDataSet;
    }

    /**
     * 合并过滤条件
     *
     * @param qFilters 过滤条件
     * @return 合并过滤条件
     */
    public static QFilter mergeFilter(QFilter... qFilters) {
        if (ArrayUtils.isEmpty(qFilters)) {
            return null;
        }
        List<QFilter> filterList = new ArrayList<>(qFilters.length);
        // Null arguments are dropped, and the rest are ANDed; if every argument is null the list
        // is empty and null is returned.
        for (QFilter qFilter : qFilters) {
            if (null != qFilter) {
                filterList.add(qFilter);
            }
        }
        return ModelFilterHelper.joinFilter(filterList, Boolean.TRUE);
    }

    /**
     * 建立字段映射的映射(目标实体->源实体->源实体目标字段)
     *
     * @param modelDym 模型动态对象
     * @return Key 为 目标实体->源实体的Map
     */
    static MultiKeyMap<String, BidiMap<String, String>> buildFieldMap(DynamicObject modelDym) {
        // Keyed by (target entity number, source entity number), with each value mapping target
        // field to source field; a repeated pair keeps only the last row's map.
        MultiKeyMap<String, BidiMap<String, String>> map = new MultiKeyMap<>();
        DynamicObjectCollection rows = modelDym.getDynamicObjectCollection("entryentityds");
        for (DynamicObject row : rows) {
            DynamicObject fieldMappingDym = loadFullDym(row.getDynamicObject("billfieldmap"));
            String srcEntityKey = fieldMappingDym.getString("sourcebill.number");
            String targetEntityKey = fieldMappingDym.getString("targetobj.number");
            BidiMap<String, String> fieldMap = buildCommonFieldMap(fieldMappingDym);
            map.put(targetEntityKey, srcEntityKey, fieldMap);
        }
        return map;
    }

    /**
     * 加载某个对象的完整DY
     *
     * @param dym 带ID的DY
     * @return 完整DY
     */
    public static DynamicObject loadFullDym(DynamicObject dym) {

        // Reloads by primary key and the reference's entity name so that entries and nested fields
        // such as colsmap or entryentity are available.
        return BusinessDataServiceHelper.loadSingleFromCache(dym.getPkValue(),
                MetadataServiceHelper.getDataEntityType(dym.getDataEntityType().getName()));

    }

    /**
     * 批量加载完整的动态对象
     *
     * @param entityKey 实体标识
     * @param ids       id字段列表
     * @return DY
     */
    public static Collection<DynamicObject> batchLoadFullDym(String entityKey, Collection<Long> ids) {
        // All ids are fetched in one "in" query instead of one load per id.
        QFilter qFilter = new QFilter("id", "in", ids);
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache(entityKey,
                qFilter.toArray());
        return dynamicObjectMap.values();
    }

    /**
     * 构建输出结果的字段映射
     *
     * @param modelDym 模型动态对象
     * @return 输出结果的字段映射
     */
    public static BidiMap<String, String> buildResultFieldMap(DynamicObject modelDym) {
        // Output fields use the same mapping format, so the general builder is reused.
        DynamicObject outputResult = modelDym.getDynamicObject("outputresult");
        return buildCommonFieldMap(outputResult);

    }


    /**
     * 构建字段映射Map
     *
     * @param billFieldMapping 字段映射DY
     * @return 两个字段之间的映射
     */
    public static BidiMap<String, String> buildCommonFieldMap(DynamicObject billFieldMapping) {
        // Same column rules as buildSelectFields, but the result is a map instead of a select
        // string. A constant is recognised by matching the mapping's sourcebill number, and the
        // expression itself is stored as the source field.
        DynamicObject fieldMappingDym = loadFullDym(billFieldMapping);
        String srcEntityKey = fieldMappingDym.getString("sourcebill.number");
        DynamicObjectCollection fieldRows = fieldMappingDym.getDynamicObjectCollection("colsmap");
        // In a BidiMap, putting a source field that is already mapped removes the earlier target
        // key, so two targets sharing one source keep only the later one.
        BidiMap<String, String> fieldMap = new DualHashBidiMap<>();

        for (DynamicObject fieldRow : fieldRows) {
            String targetobjcol = fieldRow.getString("targetobjcol");
            String sourcebillcol = fieldRow.getString("sourcebillcol");
            // 实体字段映射设置（简单字段映射）
            if (StringUtils.isNotBlank(sourcebillcol)) {
                fieldMap.put(targetobjcol, sourcebillcol);
            } else {
                String formula = fieldRow.getString("formula_tag");
                CRCondition condition = SerializationUtils.fromJsonString(formula, CRCondition.class);
                if (StringUtils.isNotBlank(condition.getExpression())) {
                    String field = condition.getExpression();
                    if (field.contains(".")) {
                        fieldMap.put(targetobjcol, field);
                    } else if (srcEntityKey.equals(field)) {
                        fieldMap.put(targetobjcol, field);
                    }
                }
            }
        }
        return fieldMap;
    }

    /**
     * 构造内置的维度字段的映射
     *
     * @return 维度字段的映射
     */
    public static BidiMap<String, String> buildDimensionFieldMap() {
        // Maps a base-data entity number to the dimension field that holds it; the inverse view
        // maps field names back to entity numbers.
        BidiMap<String, String> fieldMap = new DualHashBidiMap<>();
        fieldMap.put("bd_material", "material");
        fieldMap.put("bd_materialgroupstandard", "GROUPSTANDARD");
        fieldMap.put("bd_materialgroup", "materialgroup");
        fieldMap.put("bos_org", "bizorg");
        fieldMap.put("bd_warehouse", "warehouse");
        return fieldMap;
    }

    /**
     * 获取多选基础资料中的ID列表
     *
     * @param collection 多选基础资料集合
     * @return ID列表
     */
    public static List<Long> getMulSelectBaseDataId(DynamicObjectCollection collection) {
        List<Long> result = new ArrayList<>(16);
        // A null or empty collection gives an empty list; each multi-select row keeps the selected
        // record under fbasedataid, whose id is collected.
        if (collection != null && collection.size() > 0) {
            for (DynamicObject dynamicObject : collection) {
                result.add(dynamicObject.getDynamicObject("fbasedataid").getLong("id"));
            }

        }
        return result;
    }


}
