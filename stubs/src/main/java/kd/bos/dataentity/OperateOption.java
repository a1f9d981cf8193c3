// Stand-in for the host platform's operation options (kd.bos API); not the real platform.
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

/** Named string variables handed to an operation (e.g. "WF" = "false": no workflow). */
public class OperateOption {
    private final Map<String, String> variables = new HashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }
}
