package kd.scmc.invp.formplugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Checks on what the runner printed, shared by the form tests. */
final class RunnerOutput {

    private RunnerOutput() {
    }

    /** Each part appears in the output, in this order. */
    static void inOrder(String out, String... parts) {
        int at = 0;
        for (String p : parts) {
            int i = out.indexOf(p, at);
            assertTrue(i >= 0, "missing after " + at + ": " + p + "\n" + out);
            at = i + p.length();
        }
    }

    /** Each part appears somewhere in the output. */
    static void has(String out, String... parts) {
        for (String p : parts) {
            assertTrue(out.contains(p), "missing <" + p + "> in\n" + out);
        }
    }

    /** What one command printed (the first command line starting with the text). */
    static String section(String out, String command) {
        int i = out.indexOf("> " + command);
        int j = out.indexOf("\n> ", i + 1);
        return out.substring(i, j < 0 ? out.length() : j);
    }
}
