// Stand-in for the host platform's operation plug-in event (kd.bos API); not the real platform.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

/** Fields an operation plug-in asks to have loaded. */
public class PreparePropertysEventArgs {
    private final List<String> fieldKeys = new ArrayList<>();

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
