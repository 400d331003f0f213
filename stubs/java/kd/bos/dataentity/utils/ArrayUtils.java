package kd.bos.dataentity.utils;

import java.util.Arrays;

/**
 * Stand-in of the platform: array joining that keeps the array's element type.
 */
public final class ArrayUtils {

    private ArrayUtils() {
    }

    public static <T> T[] addAll(T[] first, T[] second) {
        T[] all = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        return all;
    }
}
