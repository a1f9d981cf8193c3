// Stand-in for the host platform's distributed lock (kd.bos API); not the real platform.
// In-process named locks. A lock belongs to the DLock object that took it: unlock by another
// object does nothing; forceClear frees a name whoever holds it.
package kd.bos.dlock;

import java.util.HashMap;
import java.util.Map;

public class DLock {
    private static final Map<String, DLock> HELD = new HashMap<>();
    private final String name;
    private final String description;
    private int holds;
    private Thread thread;

    private DLock(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public static DLock create(String name) {
        return new DLock(name, name);
    }

    public static DLock create(String name, String description) {
        return new DLock(name, description);
    }

    public boolean tryLock() {
        synchronized (HELD) {
            DLock owner = HELD.get(name);
            if (owner != null && owner != this) {
                return false;
            }
            HELD.put(name, this);
            holds++;
            thread = Thread.currentThread();
            return true;
        }
    }

    /** Waits until the name is free. Waiting for a lock held on the same thread would never end, so that throws. */
    public void lock() {
        synchronized (HELD) {
            while (!tryLock()) {
                DLock owner = HELD.get(name);
                if (owner.thread == Thread.currentThread()) {
                    throw new IllegalStateException("lock " + description + " is held by this thread through another DLock");
                }
                try {
                    HELD.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException("interrupted waiting for lock " + description, e);
                }
            }
        }
    }

    public void unlock() {
        synchronized (HELD) {
            if (HELD.get(name) == this && --holds <= 0) {
                HELD.remove(name);
                holds = 0;
                HELD.notifyAll();
            }
        }
    }

    public static void forceClear(String... names) {
        synchronized (HELD) {
            for (String n : names) {
                DLock owner = HELD.remove(n);
                if (owner != null) {
                    owner.holds = 0;
                }
            }
            HELD.notifyAll();
        }
    }
}
