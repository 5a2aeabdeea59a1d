package org.dordetix.jbb.core.spi;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

/**
 * Finds providers of a service by name. Providers are the classes listed in
 * {@code META-INF/services/<service interface name>} on the class path; each factory instance
 * makes every provider once.
 */
public class SpiFactory<T extends LoadableProvider> {

    private final Class<T> service;
    private final ServiceLoader<T> loader;

    protected SpiFactory(Class<T> service) {
        this.service = service;
        this.loader = ServiceLoader.load(service);
    }

    /**
     * The provider whose {@link LoadableProvider#getName()} equals {@code name}, ignoring case.
     *
     * @throws IllegalArgumentException if there is none
     */
    public T get(String name) {
        List<String> known = new ArrayList<>();
        // ServiceLoader iteration is not thread-safe and caches the providers it makes, so calls
        // share one lock and get the same instances.
        synchronized (loader) {
            for (T provider : loader) {
                if (provider.getName().equalsIgnoreCase(name)) {
                    return provider;
                }
                // Names are gathered for the error message only; the first match is returned.
                known.add(provider.getName());
            }
        }
        throw new IllegalArgumentException("No " + service.getSimpleName() + " named '" + name + "', known: " + known);
    }
}
