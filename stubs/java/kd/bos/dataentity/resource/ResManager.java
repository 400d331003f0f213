package kd.bos.dataentity.resource;

import java.text.MessageFormat;

/**
 * Stand-in of the platform: gives the text itself (there is one language here), formatted with
 * its arguments when there are any.
 */
public final class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return args == null || args.length == 0 ? text : MessageFormat.format(text, args);
    }
}
