// Stand-in for the host platform's data-set row (kd.bos API); not the real platform.
package kd.bos.algo;

public interface Row {
    Object get(String name);
}
