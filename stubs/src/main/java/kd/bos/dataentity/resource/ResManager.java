// Stand-in for the host platform's multi-language resources (kd.bos API): gives the given text
// with {0}, {1}.. filled from the arguments; not the real platform.
package kd.bos.dataentity.resource;

public class ResManager {
    private ResManager() {
    }

    public static String loadKDString(String description, String resourceId, String project, Object... args) {
        if (description == null || args == null) {
            return description;
        }
        String text = description;
        for (int i = 0; i < args.length; i++) {
            text = text.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return text;
    }
}
