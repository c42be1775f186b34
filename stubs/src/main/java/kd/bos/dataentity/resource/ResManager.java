package kd.bos.dataentity.resource;

/**
 * Stand-in for the host platform's resource manager: answers the text given, untranslated.
 */
public class ResManager {

    public static String loadKDString(String text, String resourceId, String project, Object... params) {
        return text;
    }
}
