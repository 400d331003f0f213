package kd.swc.hsbp.common.util;

import java.util.Date;

/**
 * Stand-in of the platform: date comparison by day.
 */
public final class SWCDateUtils {

    private SWCDateUtils() {
    }

    public static boolean isEqual(Date first, Date second) {
        return SWCDateTimeUtils.format(first, "yyyyMMdd").equals(SWCDateTimeUtils.format(second, "yyyyMMdd"));
    }
}
