package org.dordetix.jbb.reporter;

/**
 * Visitor for reporter frames.
 */
public interface Visitor {
  /**
   * Only statistics frames are visited.
   */
  void visit(StatsFrame frame);

  boolean shouldRun();
}
