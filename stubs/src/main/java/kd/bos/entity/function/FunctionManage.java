// Stand-in for the host platform's registry of formula functions (kd.bos.entity.function); not the real platform.
package kd.bos.entity.function;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FunctionManage {
    private static final FunctionManage INSTANCE = new FunctionManage();
    private final Map<String, BOSUDFunction> funcMap = new ConcurrentHashMap<>();

    /** The one registry of the process. */
    public static FunctionManage get() {
        return INSTANCE;
    }

    public void addFunc(String name, BOSUDFunction function) {
        funcMap.put(name, function);
    }

    public Map<String, BOSUDFunction> getFuncMap() {
        return funcMap;
    }
}
