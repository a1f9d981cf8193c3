// Stand-in for the host platform's record serialization (kd.bos API): one record per line as JSON (the form of kd.bos.stub.data.
// DataLoader's records: fields by key, base data by id, entries as arrays of rows); not the real platform.
package kd.bos.servicehelper.util;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.stub.data.Records;

public class DynamicObjectSerializeUtil {
    private DynamicObjectSerializeUtil() {
    }

    public static Object[] deserialize(String text, DynamicObjectType type) {
        List<Object> l = new ArrayList<>();
        for (String line : text.split("\r?\n")) {
            if (line.trim().isEmpty()) {
                continue;
            }
            Object j = JSON.parse(line);
            for (Object r : j instanceof JSONArray ? (JSONArray) j : List.of(j)) {
                l.add(Records.fromJson(type, (JSONObject) r));
            }
        }
        return l.toArray();
    }
}
