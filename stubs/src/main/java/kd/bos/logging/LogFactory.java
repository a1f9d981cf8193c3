// Stand-in for the host platform's log factory (kd.bos API): errors go to stderr, info only with -Dkd.log=info (or debug);
// not the real platform.
package kd.bos.logging;

public class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> cls) {
        return getLog(cls.getName());
    }

    public static Log getLog(String name) {
        return new Log() {
            private final String level = System.getProperty("kd.log", "warn");

            private void print(String lvl, String msg, Object[] args, Throwable t) {
                StringBuilder sb = new StringBuilder(String.valueOf(msg));
                for (int i = 0, at; args != null && i < args.length && (at = sb.indexOf("{}")) >= 0; i++) {
                    sb.replace(at, at + 2, String.valueOf(args[i]));
                }
                System.err.println(lvl + " " + name + ": " + sb);
                if (t != null) {
                    t.printStackTrace();
                }
            }

            @Override
            public void info(String msg, Object... args) {
                if (isInfoEnabled()) {
                    print("INFO", msg, args, null);
                }
            }

            @Override
            public void error(String msg, Object... args) {
                print("ERROR", msg, args, null);
            }

            @Override
            public void error(String msg, Throwable t) {
                print("ERROR", msg, null, t);
            }

            @Override
            public void error(Throwable t) {
                // Only the throwable's text is printed here, with no stack trace, whereas a
                // platform log records the exception with its trace.
                print("ERROR", String.valueOf(t), null, null);
            }

            private boolean isInfoEnabled() {
                return level.equals("info") || isDebugEnabled();
            }

            private boolean isDebugEnabled() {
                return level.equals("debug");
            }
        };
    }
}
