package kd.hr.hbp.business.service.diff;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in of the platform: the registry of extensions by extension point name.
 */
public final class HRPlugInProxyFactory {

    private static final Map<String, Object> EXTENSIONS = new ConcurrentHashMap<>();

    private HRPlugInProxyFactory() {
    }

    /** Registers (or with null removes) the extension of a point, as the platform's deployment does. */
    public static void register(String extPoint, Object extension) {
        if (extension == null) {
            EXTENSIONS.remove(extPoint);
        } else {
            EXTENSIONS.put(extPoint, extension);
        }
    }

    public static <T> HRPluginProxy<T> create(T defaultImpl, Class<T> type, String extPoint, Object filter) {
        Object extension = EXTENSIONS.get(extPoint);
        return new HRPluginProxy<>(extension == null ? defaultImpl : type.cast(extension));
    }
}
