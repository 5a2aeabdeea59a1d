/*
 * Declares a sink for reporter frames with open, write, flush and close steps, of which only close
 * throws no IOException.
 */
package org.dordetix.jbb.reporter.data;

import java.io.IOException;

import org.dordetix.jbb.core.comm.ConnectionClient;
import org.dordetix.jbb.reporter.Frame;

/**
 * Writes reporter frames.
 */
public interface DataWriter {
  void open(final ConnectionClient connectionClient) throws IOException;

  void write(Frame frame) throws IOException;

  void flush() throws IOException;

  void close();
}
