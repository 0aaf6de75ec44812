// Stand-in of the platform: calls an extension point; its default implementation unless a replacement is registered.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class PluginProxy<T> {
    private final T impl;

    private PluginProxy(T impl) { this.impl = impl; }

    /**
     * filter: the platform's plug-in filter; callers pass null. A replacement is registered as the
     * system property "extplugin.<extPoint>" naming a class of the type with a no-arg constructor.
     */
    public static <T> PluginProxy<T> create(T defaultImpl, Class<T> type, String extPoint, Object filter) {
        String replacement = System.getProperty("extplugin." + extPoint);
        if (replacement == null) return new PluginProxy<>(defaultImpl);
        try {
            return new PluginProxy<>(type.cast(Class.forName(replacement).getDeclaredConstructor().newInstance()));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Extension " + replacement + " of " + extPoint + " cannot be created", e);
        }
    }

    /** The results of the registered replacement, or of the default implementation when there is none. */
    public <R> List<R> callReplaceIfPresent(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        results.add(call.apply(impl));
        return results;
    }
}
