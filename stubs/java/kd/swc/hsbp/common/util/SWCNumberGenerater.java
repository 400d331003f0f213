package kd.swc.hsbp.common.util;

import java.util.Date;

import kd.bos.orm.MemoryStore;

/**
 * Stand-in of the platform: numbers made of a prefix, the date and the prefix's next sequence value.
 */
public final class SWCNumberGenerater {

    private static final SWCNumberGenerater INSTANCE = new SWCNumberGenerater();

    private SWCNumberGenerater() {
    }

    public static SWCNumberGenerater getInstance() {
        return INSTANCE;
    }

    public String generaterNextNumber(Date date, String prefix) {
        long seq = MemoryStore.nextSequence("number:" + prefix);
        return prefix + SWCDateTimeUtils.format(date, "yyyyMMdd") + String.format("%06d", seq);
    }
}
