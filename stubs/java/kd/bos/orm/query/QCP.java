package kd.bos.orm.query;

/**
 * Stand-in of the platform: comparison operators of a QFilter.
 */
public final class QCP {
    public static final String equals = "=";
    public static final String in = "in";

    private QCP() {
    }
}
