package kd.bos.logging;

/**
 * Stand-in of the platform: a logger. Errors go to stderr; info only with -Dkd.log.info=true.
 */
public class Log {

    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String format, Object... args) {
        // Info lines are dropped unless the kd.log.info system property is true, whereas the
        // platform logger writes by its configured level.
        if (Boolean.getBoolean("kd.log.info")) {
            System.err.println("INFO " + name + " " + fill(format, args));
        }
    }

    public void error(String format, Object... args) {
        System.err.println("ERROR " + name + " " + fill(format, args));
        if (args.length > 0 && args[args.length - 1] instanceof Throwable) {
            ((Throwable) args[args.length - 1]).printStackTrace();
        }
    }

    private static String fill(String format, Object... args) {
        StringBuilder sb = new StringBuilder(format);
        for (Object arg : args) {
            int at = sb.indexOf("{}");
            if (at < 0) {
                break;
            }
            sb.replace(at, at + 2, String.valueOf(arg));
        }
        return sb.toString();
    }
}
