// Stand-in for the host platform's data entity (kd.bos API); not the real platform.
package kd.bos.dataentity.entity;

public class DynamicObject {
    public Object getPkValue() {
        return null;
    }
}
