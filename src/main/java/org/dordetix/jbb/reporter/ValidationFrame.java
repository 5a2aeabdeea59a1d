/*
 * Wraps a ValidationReport as a reporter Frame, and cleanForSubmission hands back the same
 * instance unchanged.
 */
package org.dordetix.jbb.reporter;

import org.dordetix.jbb.infra.validation.ValidationReport;

public class ValidationFrame implements Frame {
  private static final long serialVersionUID = -4903640696514039038L;

  private final ValidationReport report;

  public ValidationFrame(final ValidationReport report) {
    this.report = report;
  }

  public ValidationReport getReport() {
    return report;
  }

  @Override
  public String toString() {
    return "Validation: " + report;
  }

  @Override
  public Frame cleanForSubmission(final CleanForSubmissionContext ctx) {
    return this;
  }
}
