// Stand-in for the host platform's service dispatcher (kd.bos API); not the real platform.
// The service class is the one the bindings name for cloud/app/service (kd.bos.stub.runtime.Bindings);
// the method is the public one with that name and number of arguments, called on a new instance.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.stub.runtime.Bindings;

public class DispatchServiceHelper {
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... args) {
        String cls = Bindings.service(cloudId, appId, serviceName);
        int n = args == null ? 0 : args.length;
        try {
            Class<?> type = Class.forName(cls);
            for (Method m : type.getMethods()) {
                if (m.getName().equals(methodName) && m.getParameterCount() == n) {
                    return m.invoke(type.getDeclaredConstructor().newInstance(), args);
                }
            }
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot call service " + cls + "." + methodName, e);
        }
        throw new IllegalStateException("no method " + methodName + " with " + n + " arguments in " + cls);
    }
}
