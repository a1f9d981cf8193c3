// Stand-in for the host platform's log (kd.bos API); "{}" placeholders are filled from the arguments; not the real platform.
package kd.bos.logging;

public interface Log {
    void info(String msg, Object... args);

    void error(String msg, Object... args);

    void error(String msg, Throwable t);

    void error(Throwable t);
}
