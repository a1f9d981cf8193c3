// Stand-in for the host platform's filter operators (kd.bos API); not the real platform.
package kd.bos.orm.query;

public final class QCP {
    public static final String equals = "=";
    public static final String in = "in";
    private QCP() {
    }
}
