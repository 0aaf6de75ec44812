// Stand-in of the platform: calls an extension point; no extensions are installed, so the default runs.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class PluginProxy<T> {
    private final T defaultImpl;

    private PluginProxy(T defaultImpl) { this.defaultImpl = defaultImpl; }

    /** filter: the platform's plug-in filter; callers pass null. */
    public static <T> PluginProxy<T> create(T defaultImpl, Class<T> type, String extPoint, Object filter) {
        return new PluginProxy<>(defaultImpl);
    }

    /** The results of the extensions, or of the default implementation when there is none. */
    public <R> List<R> callReplaceIfPresent(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        results.add(call.apply(defaultImpl));
        return results;
    }
}
