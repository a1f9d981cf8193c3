// Stand-in for the host platform's base data control (kd.bos API): a record is usable by an org when its "createorg" is that
// org or empty (entities without "createorg": every record); the control strategy is the metadata's
// "ctrlStrategy" (default "5"); not the real platform.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.data.Meta;

public class BaseDataServiceHelper {
    private BaseDataServiceHelper() {
    }

    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return getBaseDataFilter(entity, orgId == null ? new ArrayList<Long>() : Collections.singletonList(orgId), true);
    }

    public static QFilter getBaseDataFilter(String entity, List<Long> orgIds, boolean includeSharedData) {
        MainEntityType t = Meta.get(entity);
        if (t == null || t.getProperty("createorg") == null) {
            return new QFilter("1", "=", 1);
        }
        return new QFilter("createorg", "in", new ArrayList<>(orgIds)).or(new QFilter("createorg", "=", 0L));
    }

    public static String getBdCtrlStrgy(String entity, String orgId) {
        JSONObject raw = Meta.raw(entity);
        String s = raw == null ? null : raw.getString("ctrlStrategy");
        return s == null ? "5" : s;
    }
}
