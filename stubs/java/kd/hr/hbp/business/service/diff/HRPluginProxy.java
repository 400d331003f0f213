package kd.hr.hbp.business.service.diff;

import java.util.Collections;
import java.util.List;
import java.util.function.Function;

/**
 * Stand-in of the platform: calls an extension point on the registered extension, or on the
 * default implementation when none is registered.
 */
public class HRPluginProxy<T> {

    private final T target;

    HRPluginProxy(T target) {
        this.target = target;
    }

    public <R> List<R> callReplaceIfPresent(Function<T, R> call) {
        return Collections.singletonList(call.apply(target));
    }
}
