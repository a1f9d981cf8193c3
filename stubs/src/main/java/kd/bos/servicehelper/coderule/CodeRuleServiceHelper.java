// Stand-in for the host platform's code rule service (kd.bos API): numbers "<ENTITY>-<6-digit counter>" from an in-process
// counter per entity; not the real platform.
package kd.bos.servicehelper.coderule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {
    private static final Map<String, AtomicLong> COUNTERS = new ConcurrentHashMap<>();

    private CodeRuleServiceHelper() {
    }

    public static String getNumber(String entity, DynamicObject data, String orgId) {
        long n = COUNTERS.computeIfAbsent(entity, k -> new AtomicLong()).incrementAndGet();
        return entity.toUpperCase() + "-" + String.format("%06d", n);
    }
}
