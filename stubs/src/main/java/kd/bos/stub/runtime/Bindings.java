// Stand-in runtime (not the real platform): the bindings of named services and queue consumers,
// read from the classpath files invp-bindings.json (the module's) and host-bindings.json (the
// stand-in's), format {"services": {"cloud/app/Service": "class"}, "queues": {"region/queue": "class"}}.
package kd.bos.stub.runtime;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public final class Bindings {
    private static Map<String, String> services;
    private static Map<String, String> queues;

    private Bindings() {
    }

    /** Class bound to cloud/app/service; throws when there is none. */
    public static String service(String cloud, String app, String service) {
        return find(load(true), cloud + "/" + app + "/" + service, "service");
    }

    /** Consumer class bound to region/queue; throws when there is none. */
    public static String consumer(String region, String queue) {
        return find(load(false), region + "/" + queue, "queue");
    }

    private static String find(Map<String, String> map, String key, String what) {
        String cls = map.get(key);
        if (cls == null) {
            throw new IllegalStateException("no " + what + " bound to " + key);
        }
        return cls;
    }

    private static synchronized Map<String, String> load(boolean wantServices) {
        if (services == null) {
            Map<String, String> s = new HashMap<>();
            Map<String, String> q = new HashMap<>();
            for (String file : new String[] {"invp-bindings.json", "host-bindings.json"}) {
                try {
                    Enumeration<URL> urls = Bindings.class.getClassLoader().getResources(file);
                    while (urls.hasMoreElements()) {
                        try (InputStream in = urls.nextElement().openStream()) {
                            JSONObject json = JSON.parseObject(new String(in.readAllBytes(), "UTF-8"));
                            add(s, json.getJSONObject("services"));
                            add(q, json.getJSONObject("queues"));
                        }
                    }
                } catch (IOException e) {
                    throw new IllegalStateException("cannot read " + file, e);
                }
            }
            services = s;
            queues = q;
        }
        return wantServices ? services : queues;
    }

    private static void add(Map<String, String> to, JSONObject from) {
        if (from != null) {
            from.forEach((k, v) -> to.put(k, String.valueOf(v)));
        }
    }
}
