// Stand-in for the other application's data-group service (mpscmm/mscommon DataGroupService) that
// the module calls by name; not the real product. The groups of a data record are found through a
// field of the data entity that refers to the group entity, or else through the relation entity
// <group entity> + "detail" (e.g. bd_materialgroupdetail: material, group), read from the metadata.
package kd.mpscmm.mscommon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.data.Meta;

public class DataGroupService {
    /** data id -> ids of the groups (of groupEntity) it belongs to; every asked id is a key. */
    public Map<Long, List<Long>> getGroupIds(String dataEntity, Set<Object> dataIds, String groupEntity) {
        String relation = dataEntity;
        String dataKey = "id";
        String groupKey = refField(dataEntity, groupEntity);
        if (groupKey == null) {
            relation = groupEntity + "detail";
            dataKey = refField(relation, dataEntity);
            groupKey = refField(relation, groupEntity);
            if (dataKey == null || groupKey == null) {
                throw new IllegalStateException("no relation between " + dataEntity + " and " + groupEntity);
            }
        }
        Map<Long, List<Long>> result = new HashMap<>();
        List<Long> ids = new ArrayList<>();
        for (Object id : dataIds) {
            ids.add(Long.valueOf(id.toString()));
            result.put(ids.get(ids.size() - 1), new ArrayList<>());
        }
        QFilter filter = new QFilter(dataKey, "in", ids);
        for (DynamicObject row : QueryServiceHelper.query(relation, dataKey + " as d," + groupKey + " as g", filter.toArray())) {
            Object group = row.get("g");
            if (group != null && row.getLong("g") != 0L) {
                result.computeIfAbsent(row.getLong("d"), k -> new ArrayList<>()).add(row.getLong("g"));
            }
        }
        return result;
    }

    /** Key of the field of entity that refers to target, or null. */
    private static String refField(String entity, String target) {
        JSONObject meta = Meta.raw(entity);
        JSONObject fields = meta == null ? null : meta.getJSONObject("fields");
        if (fields != null) {
            for (String key : fields.keySet()) {
                if (target.equals(fields.getJSONObject(key).getString("entity"))) {
                    return key;
                }
            }
        }
        return null;
    }
}
