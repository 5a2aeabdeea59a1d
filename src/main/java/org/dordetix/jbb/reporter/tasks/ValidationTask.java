/*
 * Checks whether a benchmark run is valid and records the outcome for the reporter. It first
 * gathers the run's validation reports, either re-read from saved raw data or taken from the
 * source data and then saved. It then folds each report's result into a failure or warning state
 * and checks that every required validation level is present. Finally it compares the reporter's
 * option values against fixed expected values. The findings go into the reporter's validation
 * report object, while binary-log and option problems go through the inherited addError. The
 * report list and the report object are both placed in the reporter's parent context.
 */
package org.dordetix.jbb.reporter.tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.dordetix.jbb.infra.rtprocess.ResponseTimeProcessType;
import org.dordetix.jbb.infra.validation.ValidationLevel;
import org.dordetix.jbb.infra.validation.ValidationReport;
import org.dordetix.jbb.infra.validation.ValidationResult;
import org.dordetix.jbb.reporter.RawResult;
import org.dordetix.jbb.reporter.Reporter;
import org.dordetix.jbb.reporter.SourceData;

public class ValidationTask extends AbstractReporterTask {
  private static final long serialVersionUID = -1271380413216944454L;
  /**
   * Source of reports and of the binary log validity flag; read only when the task is not
   * restoring from raw data.
   */
  private final SourceData data;

  public ValidationTask(Reporter reporter, SourceData data) {
    super(reporter, "Validation");
    this.data = data;
  }

  @Override
  protected void innerCompute() throws Throwable {
    RawResult.ValidationReport report = reporter.getResult().getValidationReport();

    Collection<org.dordetix.jbb.infra.validation.ValidationReport> validationReports;
    // A restored run re-reads the list saved under the key "reports"; a fresh run builds that list
    // and writes it under the same key, so a later restore sees the same reports. The cast is
    // unchecked.
    if (restoreFromRawData()) {
      validationReports = (Collection<org.dordetix.jbb.infra.validation.ValidationReport>) dataFromRawFile("reports");
    } else {
      validationReports = new ArrayList<>();

      // check Binary Log
      for (org.dordetix.jbb.infra.validation.ValidationReport rep : data.getValidationReports()) {
        validationReports.add(rep);
      }
      dataToRawFile("reports", validationReports);

      // The binary log validity check runs only on the fresh path; a restored run does not repeat
      // it.
      if (!data.isDataValid()) {
        addError("Binary Log validation failed");
      }
    }

    boolean isValidationFailed = false;
    boolean isValidationWarning = false;
    // One list is shared by every report: each getResult call may append to it, and the whole list
    // is later added either all as errors or all as warnings, never split per report.
    List<String> validationComments = new ArrayList<>();
    List<ValidationLevel> requiredvalidationLevels = new ArrayList<>();
    List<org.dordetix.jbb.infra.validation.ValidationReport> reports = new ArrayList<>();
    for (org.dordetix.jbb.infra.validation.ValidationReport rep : validationReports) {
      reports.add(rep);
      ValidationLevel validationLevel = rep.getLevel();
      // Only required levels are recorded; a level seen twice is stored twice, which is harmless
      // because this list is only searched with contains.
      if (validationLevel.isRequired()) {
        requiredvalidationLevels.add(rep.getLevel());
      }
      ValidationResult lineResult = rep.getResult(validationComments);
      // ERROR and FAILED both count as failure; any other result leaves both flags unchanged.
      switch (lineResult) {
      case WARNING:
        isValidationWarning = true;
        break;
      case ERROR:
      case FAILED:
        isValidationFailed = true;
        break;
      default:
        break;
      }
    }
    // An empty report collection, or one with no required level at all, yields this single error
    // instead of one missing-level error per required level.
    if (requiredvalidationLevels.isEmpty()) {
      report.addError("Validation should not be skipped");
    } else {
      // For example, if levels A and B are required and the reports carry only A, exactly one
      // error naming B is added.
      for (ValidationLevel level : ValidationLevel.values()) {
        if (level.isRequired() && !requiredvalidationLevels.contains(level)) {
          report.addError("Validation level " + level + " is missing from the Validation Reports");
        }
      }
    }
    // Failure takes precedence: if any report failed, all collected comments become errors,
    // including comments from reports that only warned; they become warnings only when nothing
    // failed.
    if (isValidationFailed) {
      report.addAllErrors(validationComments);
    } else if (isValidationWarning) {
      report.addAllWarnings(validationComments);
    }
    reporter.getParentContext().put("validationReports", reports);
    
    // check parameters (reporter options) 
    checkReporterOptions();
    
    // Published after checkReporterOptions runs, although that method records through addError
    // rather than into this report.
    reporter.getParentContext().put("validation", report);
  }
  
  /**
   * Check options used by the reporter and make sure they are using the default values.
   * An example of this is the criticalIR targets.
   */
  private void checkReporterOptions() {
    // check criticalIR targets
    Set<Integer> expectedCriticalIRtarget = new HashSet<Integer>(Arrays.asList(10000,25000,50000,75000,100000));
    // Comparing as sets ignores order and duplicates, so [25000, 10000, 50000, 75000, 100000,
    // 100000] passes, while a list lacking 75000 fails.
    if (!expectedCriticalIRtarget.equals(new HashSet<Integer>(reporter.getCriticalIRtarget()))) {
      addError("CriticalIR targets are modified: " + reporter.getCriticalIRtarget());
    }
    
    // check other reporter options
    if (reporter.getCriticalIRperc() != 99) {
      addError("CriticalIR percentile is modified: " + reporter.getCriticalIRperc());
    }
    if (reporter.getBootIters() != 1) {
      addError("Bootstrap iterations is modified: " + reporter.getBootIters());
    }
    if (reporter.getSubsampleLimit() != 1000) {
      addError("Sub-sample limit is modified: " + reporter.getSubsampleLimit());
    }
    if (reporter.getRtProcessorType() != ResponseTimeProcessType.SCHEDULED_RT_RAW) {
      addError("Response time processor is modified: " + 
               reporter.getRtProcessorType());
    }
    
    // check probes parameters
    if (reporter.getProbesRatioHardLimit() != 3.0) {
      addError("Probes hard limit is modified: " + reporter.getProbesRatioHardLimit());
    }
    if (reporter.getProbesRatioSoftLimit() != 5.0) {
      addError("Probes soft limit is modified: " + reporter.getProbesRatioSoftLimit());
    }
    if (reporter.getProbesRatioSoftLimitPercent() != 75.0) {
      addError("Probes soft limit percent is modified: " + reporter.getProbesRatioSoftLimitPercent());
    }
    
    // check txs get perf info parameters
    if (reporter.getPerfDelayHardLimit() != 60000.0) {
      addError("Get perf info delay hard limit is modified: " + reporter.getPerfDelayHardLimit());
    }
    if (reporter.getPerfDelayLimit() != 5000.0) {
      addError("Get perf info delay limit is modified: " + reporter.getPerfDelayLimit());
    }
    if (reporter.getPerfDelayLimitExceptions() != 10) {
      addError("Get perf info delay limit exceptions is modified: " + reporter.getPerfDelayLimitExceptions());
    }
    
    // check request mix parameters
    if (reporter.getRequestMixMainTxPercent() != 10.0) {
      addError("Request Mix accuracy is modified: " + reporter.getRequestMixMainTxPercent());
    }
    if (reporter.getRequestMixAccuracyMainTx() != 5.0) {
      addError("Request Mix accuracy is modified: " + reporter.getRequestMixAccuracyMainTx());
    }
    if (reporter.getRequestMixAccuracyOtherTx() != 1.0) {
      addError("Request Mix accuracy is modified: " + reporter.getRequestMixAccuracyOtherTx());
    }
    if (reporter.getRequestMixPercentIgnore() != 0.0) {
      addError("Request Mix percent ignore is modified: " + reporter.getRequestMixPercentIgnore());
    }
    if (reporter.getRequestMixValidationStart() != 10) {
      addError("Request Mix validation start is modified: " + reporter.getRequestMixValidationStart());
    }
    
    // check non-critical failures perc
    if (reporter.getNonCriticalFailuresPercent() != 0.5) {
      addError("Non-Critical failures percent is modified: " + reporter.getNonCriticalFailuresPercent());
    }
    
    // check time offset variables
    if (reporter.getTimeOffsetLimit() != 50) {
      addError("Time offset limit is modified: " + reporter.getTimeOffsetLimit());
    }
    if (reporter.getTimeOffsetLimitExceptions() != 10) {
      addError("Time offset limit exceptions is modified: " + reporter.getTimeOffsetLimitExceptions());
    }
    if (reporter.getTimeOffsetHardLimit() != 500) {
      addError("Time offset hard limit is modified: " + reporter.getTimeOffsetHardLimit());
    }
    if (reporter.getTimeOffsetVariation() != 100) {
      addError("Time offset variation is modified: " + reporter.getTimeOffsetVariation());
    }
  }
}
