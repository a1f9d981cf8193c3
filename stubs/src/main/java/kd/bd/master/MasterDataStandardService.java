// Stand-in for the other application's master-data classification service (bd/bd
// IMasterDataStandardService) that the module calls by name; not the real product. For master
// data E (e.g. bd_material) the standards are the records of E + "groupstandard" and the groups
// those of E + "group" (field "standard"); a standard is usable by an org when it passes the
// host's base-data filter of that org (BaseDataServiceHelper.getBaseDataFilter).
package kd.bd.master;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class MasterDataStandardService {
    /** Ids of the standards of entity usable by any of the orgs (only enabled ones if onlyEnabled). */
    public Set<Long> getGroupStandardByOrgs(String entity, List<Long> orgIds, Boolean onlyEnabled) {
        String standardEntity = entity + "groupstandard";
        Set<Long> ids = new LinkedHashSet<>();
        for (Long orgId : orgIds) {
            QFilter filter = BaseDataServiceHelper.getBaseDataFilter(standardEntity, orgId);
            List<QFilter> filters = new ArrayList<>();
            filters.add(filter);
            if (Boolean.TRUE.equals(onlyEnabled)) {
                filters.add(new QFilter("enable", "=", Boolean.TRUE));
            }
            ids.addAll(ids(standardEntity, filters));
        }
        return ids;
    }

    /**
     * Filter (id in ...) over entity + "group": the groups of the standard (null: of every standard)
     * usable by the orgs; only enabled standards and groups if onlyEnabled.
     */
    public QFilter getGroupByOrgs(String entity, List<Long> orgIds, Object standardId, Boolean onlyEnabled) {
        Set<Long> standards = getGroupStandardByOrgs(entity, orgIds, onlyEnabled);
        if (standardId != null) {
            standards.retainAll(Set.of(Long.valueOf(standardId.toString())));
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("standard", "in", new ArrayList<>(standards)));
        if (Boolean.TRUE.equals(onlyEnabled)) {
            filters.add(new QFilter("enable", "=", Boolean.TRUE));
        }
        return new QFilter("id", "in", new ArrayList<>(ids(entity + "group", filters)));
    }

    private static Set<Long> ids(String entity, List<QFilter> filters) {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "id", filters.toArray(new QFilter[0]))) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }
}
