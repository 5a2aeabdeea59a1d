/*
 * Fork/join task base that returns a value: compute times innerCompute, reports elapsed
 * milliseconds and any failure to the reporter, then returns or rethrows. The join helpers pause
 * the stopwatch while waiting on a child, so child time is left out. Helpers keyed by the task
 * name write results, data, context, errors and warnings into the reporter's raw data, and
 * restoreFromRawData replays them on a later run.
 */
package org.dordetix.jbb.reporter.tasks;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.RecursiveTask;

import org.dordetix.jbb.core.time.StopWatch;
import org.dordetix.jbb.core.time.TimeFactory;
import org.dordetix.jbb.reporter.Reporter;

public abstract class AbstractReporterResultTask<T> extends RecursiveTask<T> {
  private static final long serialVersionUID = -742096182910063366L;
  protected final Reporter reporter;
  private final String name;
  private final StringBuilder messages;
  protected final StopWatch stopWatch;

  public AbstractReporterResultTask(final Reporter reporter, final String name) {
    this.reporter = reporter;
    this.name = name;
    this.messages = new StringBuilder();
    this.stopWatch = TimeFactory.getStopwatch();
  }

  /**
   * Elapsed time is read while the watch still runs, and finally stops it afterwards. Either path
   * notifies the reporter before returning or rethrowing, with null on success.
   */
  @Override
  protected T compute() {
    stopWatch.reset();
    stopWatch.start();
    try {
      final T result = innerCompute();
      reporter.notifyFinish(stopWatch.getElapsedMsecs(), name, null);
      return result;
    }
    catch (final Throwable t) {
      reporter.notifyFinish(stopWatch.getElapsedMsecs(), name, t);
      throw t;
    }
    finally {
      stopWatch.stop();
    }
  }

  protected void join(final AbstractReporterTask task) {
    stopWatch.stop();
    task.join();
    stopWatch.start();
  }

  /**
   * finally restarts the watch even if the child's join throws.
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

  /**
   * Synchronized on this task, so it orders output only within one task, not across tasks that
   * share the reporter's writer.
   */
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

  protected abstract T innerCompute();

  protected T resultToRawData(final T data) {
    reporter.getResult().getRawData().setResult(name, data);
    return data;
  }

  /**
   * The cast to T is unchecked, so a stored value of another type fails only where the caller uses
   * it.
   */
  protected T resultFromRawData() {
    return (T) reporter.getResult().getRawData().getResult(name);
  }

  /**
   * Returns false when raw data has no entry for this task's name. Otherwise it copies the saved
   * context into the parent context and adds the saved errors and warnings to the validation
   * report.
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

  /**
   * Writing to both places lets restoreFromRawData bring the same context back later.
   */
  protected void putToContextAndRawFile(final String key, final Object value) {
    reporter.getParentContext().put(key, value);
    reporter.getResult().getRawData().addToContext(name, key, value);
  }

  protected void addError(final String msg) {
    reporter.getResult().getValidationReport().addError(msg);
    reporter.getResult().getRawData().addError(name, msg);
  }

  protected void addWarning(final String msg) {
    reporter.getResult().getValidationReport().addWarning(msg);
    reporter.getResult().getRawData().addWarning(name, msg);
  }
}
