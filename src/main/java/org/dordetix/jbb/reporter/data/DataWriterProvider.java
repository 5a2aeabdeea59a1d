/*
 * Loadable factory that builds a DataWriter from a file name and a warehouse count.
 */
package org.dordetix.jbb.reporter.data;

import org.dordetix.jbb.core.spi.LoadableProvider;

/**
 * Creates {@link DataWriter} instances.
 */
public interface DataWriterProvider extends LoadableProvider {
  DataWriter newProvider(String fileName, int numberOfWarehouses);
}
