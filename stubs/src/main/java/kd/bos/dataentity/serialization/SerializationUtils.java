// Stand-in for the host platform's JSON serialization (kd.bos API), through fastjson; not the real platform.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

public class SerializationUtils {
    private SerializationUtils() {
    }

    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj);
    }

    @SuppressWarnings("unchecked")
    public static <T> T fromJsonString(String json, Class<T> cls) {
        if (json == null) {
            return null;
        }
        if (cls == JSONArray.class || cls == java.util.List.class) {
            return (T) JSON.parseArray(json);
        }
        return JSON.parseObject(json, cls);
    }
}
