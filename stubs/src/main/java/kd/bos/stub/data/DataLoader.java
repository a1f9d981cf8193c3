// Stand-in internal (not a platform API): saves records from JSON as existing data:
// {"<entity>": [ {field: value, basedata: id, entry: [ {row} ], mulbasedata: [id, ...]} ]}.
package kd.bos.stub.data;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;

public final class DataLoader {
    private DataLoader() {
    }

    public static List<DynamicObject> load(InputStream in) throws IOException {
        return load(new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }

    public static List<DynamicObject> load(Reader in) throws IOException {
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[8192];
        for (int n; (n = in.read(buf)) > 0;) {
            sb.append(buf, 0, n);
        }
        return load(sb.toString());
    }

    /** Saves the records; returns them (new ones with their ids). */
    public static List<DynamicObject> load(String json) {
        List<DynamicObject> saved = new ArrayList<>();
        JSONObject all = JSON.parseObject(json, Feature.OrderedField);
        try (Db.Tx tx = Db.begin()) {
            try {
                for (Map.Entry<String, Object> e : all.entrySet()) {
                    for (Object r : (JSONArray) e.getValue()) {
                        DynamicObject o = Records.fromJson(Meta.require(e.getKey()), (JSONObject) r);
                        Store.save(o);
                        saved.add(o);
                    }
                }
            } catch (RuntimeException ex) {
                tx.markRollback();
                throw ex;
            }
        }
        return saved;
    }
}
