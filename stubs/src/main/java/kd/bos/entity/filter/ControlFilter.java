// Stand-in for the host platform's list filter value (kd.bos.entity.filter); not the real platform.
// The values chosen for one field in a list's filter panel.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class ControlFilter {
    private final List<Object> value;

    public ControlFilter(List<Object> value) {
        this.value = value == null ? new ArrayList<>() : value;
    }

    public List<Object> getValue() {
        return value;
    }
}
