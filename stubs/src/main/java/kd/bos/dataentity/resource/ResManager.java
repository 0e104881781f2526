// Stand-in for the kd.bos host platform: localised texts; the text passed in, formatted with the arguments.
package kd.bos.dataentity.resource;

public class ResManager {

    /**
     * The text comes back as passed, and resourceId and project are ignored, while the platform
     * looks the text up by them.
     */
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        if (args == null || args.length == 0 || text == null) {
            return text;
        }
        return String.format(text, args);
    }
}
