package kd.swc.hsbp.common.util;

import java.util.Objects;

/**
 * Stand-in of the platform: text checks.
 */
public final class SWCStringUtils {

    private SWCStringUtils() {
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    public static boolean equals(String a, String b) {
        return Objects.equals(a, b);
    }
}
