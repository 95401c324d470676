/*
 * A static registry of classes guarded by the class lock. register ignores a class already
 * present, so the first registration fixes its position. getProviders returns a copy that callers
 * may change without touching the registry.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * The search sources that the library's search screen uses, in the order they were registered.
 */
public final class SearchProviders {

    private static final List<Class<?>> PROVIDERS = new ArrayList<Class<?>>();

    private SearchProviders() {
    }

    public static synchronized void register(Class<?> provider) {
        if (!PROVIDERS.contains(provider)) {
            PROVIDERS.add(provider);
        }
    }

    public static synchronized List<Class<?>> getProviders() {
        return new ArrayList<Class<?>>(PROVIDERS);
    }
}
