// Stand-in for the host platform's type registry (kd.bos API); not the real platform.
package kd.bos.dataentity;

public class TypesContainer {
    @SuppressWarnings("unchecked")
    public static <T> Class<T> getOrRegister(String className) {
        try {
            return (Class<T>) Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("class not found: " + className, e);
        }
    }
}
