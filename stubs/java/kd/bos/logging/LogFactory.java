package kd.bos.logging;

/**
 * Stand-in of the platform: gives loggers.
 */
public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> cls) {
        return new Log(cls.getSimpleName());
    }
}
