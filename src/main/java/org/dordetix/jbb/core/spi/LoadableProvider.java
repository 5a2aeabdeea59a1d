/*
 * Declares a provider that has a name and description and can be shut down.
 */
package org.dordetix.jbb.core.spi;

public interface LoadableProvider {
    public String getName();
    public String getDescription();
    public void shutdown();
}
