// Stand-in for the host platform's thread pools (kd.bos API); not the real platform.
// A task runs at once on the caller's thread, so the work is done when the call returns. As in a
// pool thread, an exception of the task does not reach the caller; it is printed.
package kd.bos.threads;

public class ThreadPools {
    public static void executeOnce(String name, Runnable task) {
        try {
            task.run();
        } catch (Throwable e) {
            System.err.println("task " + name + " failed: " + e);
            e.printStackTrace();
        }
    }
}
