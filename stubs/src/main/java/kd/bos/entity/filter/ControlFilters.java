// Stand-in for the host platform's list filters (kd.bos.entity.filter); not the real platform.
// Field name (e.g. "bos_org.id") -> the values chosen for it in the list's filter panel.
package kd.bos.entity.filter;

import java.util.LinkedHashMap;
import java.util.Map;

public class ControlFilters {
    private final Map<String, ControlFilter> filters = new LinkedHashMap<>();

    public Map<String, ControlFilter> getFilters() {
        return filters;
    }
}
