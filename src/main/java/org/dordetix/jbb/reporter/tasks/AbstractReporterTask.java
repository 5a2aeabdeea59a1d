/*
 * Fork/join action with no result that shares its timing, joining, logging and raw-data helpers
 * with AbstractReporterResultTask. Here compute catches every Throwable from innerCompute and
 * passes it only to the reporter's notifyFinish, so a caller joining this task never sees the
 * failure. innerCompute may throw any Throwable, checked ones included.
 */
package org.dordetix.jbb.reporter.tasks;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.RecursiveAction;

import org.dordetix.jbb.core.time.StopWatch;
import org.dordetix.jbb.core.time.TimeFactory;
import org.dordetix.jbb.reporter.Reporter;

public abstract class AbstractReporterTask extends RecursiveAction {
  private static final long serialVersionUID = -3921805080877181023L;
  protected final Reporter reporter;
  private final String name;
  private final StringBuilder messages;
  protected final StopWatch stopWatch;

  public AbstractReporterTask(final Reporter reporter, final String name) {
    this.reporter = reporter;
    this.name = name;
    this.messages = new StringBuilder();
    this.stopWatch = TimeFactory.getStopwatch();
  }

  /**
   * The watch is stopped before the elapsed time is read, so the time reported covers only
   * innerCompute.
   */
  @Override
  protected void compute() {
    Throwable thrown = null;
    stopWatch.reset();
    stopWatch.start();
    try {
      innerCompute();
    }
    catch (final Throwable t) {
      thrown = t;
    }
    stopWatch.stop();
    reporter.notifyFinish(stopWatch.getElapsedMsecs(), name, thrown);
  }

  protected void join(final AbstractReporterTask task) {
    stopWatch.stop();
    task.join();
    stopWatch.start();
  }

  /**
   * Restarts the watch in finally even when the child's join throws.
   */
  protected <J> J join(final AbstractReporterResultTask<J> task) {
    stopWatch.stop();
    try {
      return task.join();
    }
    finally {
      stopWatch.start();
    }
  }

  protected synchronized void logLn(final String message) {
    if (reporter.isVerbose()) {
      reporter.getPw().println(message);
    }
  }

  protected synchronized void log(final String message) {
    if (reporter.isVerbose()) {
      reporter.getPw().print(message);
    }
  }

  protected synchronized void addMessage(final String message) {
    messages.append(message).append("\n");
  }

  public String getMessages() {
    return messages.toString();
  }

  protected abstract void innerCompute() throws Throwable;

  /**
   * Pairs with putToContextAndRawFile, addError and addWarning, which record under this task's
   * name what this method replays into the parent context and validation report.
   */
  protected boolean restoreFromRawData() {
    if (!inRawFile()) {
      return false;
    }
    for (final Map.Entry<String, Object> entry : reporter.getResult().getRawData().getContext(name).entrySet()) {
      reporter.getParentContext().put(entry.getKey(), entry.getValue());
    }
    final Collection<String> errors = reporter.getResult().getRawData().getErrors(name);
    if (!errors.isEmpty()) {
      reporter.getResult().getValidationReport().addAllErrors(errors);
    }
    final Collection<String> warnings = reporter.getResult().getRawData().getWarnings(name);
    if (!warnings.isEmpty()) {
      reporter.getResult().getValidationReport().addAllWarnings(warnings);
    }
    return true;
  }

  protected boolean inRawFile() {
    return reporter.getResult().getRawData().contains(name);
  }

  protected void dataToRawFile(final String key, final Object value) {
    reporter.getResult().getRawData().setData(name, key, value);
  }

  protected <A> A dataFromRawFile(final String key) {
    return (A) reporter.getResult().getRawData().getData(name, key);
  }

  protected void putToContextAndRawFile(final String key, final Object value) {
    reporter.getParentContext().put(key, value);
    reporter.getResult().getRawData().addToContext(name, key, value);
  }

  /**
   * Records the error in the live validation report and in raw data under this task's name, so a
   * restore can add it again.
   */
  protected void addError(final String msg) {
    reporter.getResult().getValidationReport().addError(msg);
    reporter.getResult().getRawData().addError(name, msg);
  }

  protected void addWarning(final String msg) {
    reporter.getResult().getValidationReport().addWarning(msg);
    reporter.getResult().getRawData().addWarning(name, msg);
  }
}
