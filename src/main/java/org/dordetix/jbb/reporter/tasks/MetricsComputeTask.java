/*
 * Computes the run's headline metrics (high bound, max-jOPS, critical-jOPS) from the response-time
 * curve that another task builds. It fills the shared Velocity context for the report template and
 * records results and validation errors on the reporter. innerCompute first waits for the curve
 * task and stores the curve in a field that every helper reads, so no helper may run before that
 * join. Max-jOPS comes from a walk over the curve's IRs, and the high-bound marks come from the
 * raw file or from source data. Critical-jOPS is the geometric mean, over the configured
 * response-time targets, of IRs interpolated at each target; max and critical values are computed
 * only for an RT_CURVE iteration label and otherwise stay null.
 */
package org.dordetix.jbb.reporter.tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.math.stat.descriptive.DescriptiveStatistics;
import org.apache.velocity.VelocityContext;
import org.dordetix.jbb.core.collections.CreateMap;
import org.dordetix.jbb.core.collections.Pair;
import org.dordetix.jbb.core.collections.Window;
import org.dordetix.jbb.infra.IterationLabel;
import org.dordetix.jbb.infra.txinjector.BusinessRequestName;
import org.dordetix.jbb.reporter.Reporter;
import org.dordetix.jbb.reporter.ResponseTimeCurve;
import org.dordetix.jbb.reporter.SourceData;

public class MetricsComputeTask extends AbstractReporterResultTask<MetricsComputeTask.Result> {
	private static final long serialVersionUID = 8006211377893095578L;
	private final VelocityContext context;
	private final Set<Integer> targetUsecs;
	private final Set<Integer> targetPercentiles;
	private final SourceData data;
	private final BuildTRTTask curveTask;
	private ResponseTimeCurve curve;
	/**
	 * Response-time targets in microseconds whose critical IRs are averaged into critical-jOPS and
	 * the SLA list.
	 */
	private final List<Integer> criticalIRtarget;
	/**
	 * The percentile level whose geometric mean becomes the headline critical-jOPS.
	 */
	private final int criticalIRperc;
	/**
	 * The probe limits are percentages, compared with 100 * probes / IR for each curve point.
	 */
	private final double probesRatioSoftLimitPercent;
    private final double probesRatioSoftLimit;
    private final double probesRatioHardLimit;

    public MetricsComputeTask(Reporter reporter, BuildTRTTask curveTask, SourceData data,
                              List<Integer> criticalIRtarget, int criticalIRperc) {
		super(reporter, "Primary metrics calculation");
		this.curveTask = curveTask;
		this.data = data;
		this.criticalIRtarget = criticalIRtarget;
		this.criticalIRperc = criticalIRperc;
		this.targetPercentiles = reporter.getPercentileLevels();
		this.targetUsecs = reporter.getRTvalues();
		this.context = reporter.getParentContext();
		this.probesRatioSoftLimitPercent = reporter.getProbesRatioSoftLimitPercent();
        this.probesRatioSoftLimit = reporter.getProbesRatioSoftLimit();
        this.probesRatioHardLimit = reporter.getProbesRatioHardLimit();
	}

	@Override
	public Result innerCompute() {
		// Blocks until the curve task finishes; every helper below reads this field.
		curve = join(curveTask);
		
		context.put("targetUsecs", targetUsecs);
		context.put("targetPercentiles", targetPercentiles);
		
		context.put("measuredUsec", criticalIRtarget);
		context.put("measuredPercentile", criticalIRperc);
		
		Set<BusinessRequestName> reqNames = curve.getRequestNames();
		Set<BusinessRequestName> reqNamesCritical = new TreeSet<>();
		Set<BusinessRequestName> reqNamesNonCritical = new TreeSet<>();
		
		// The names are copied into TreeSets so that retainAll and removeAll leave the curve's own
		// set untouched and the template gets them in sorted order.
		reqNamesCritical.addAll(reqNames);
		reqNamesNonCritical.addAll(reqNames);
		reqNamesCritical.retainAll(Reporter.CRITICAL_IR_WITH);
		reqNamesNonCritical.removeAll(Reporter.CRITICAL_IR_WITH);
		
		context.put("reqNamesNonCritical", reqNamesNonCritical);
		context.put("reqNamesCritical", reqNamesCritical);
		
		Long maxIR  	= curve.getIterationLabel() == IterationLabel.RT_CURVE ? computeMaxIR()            : null;
		String maxIRs 	= convert(maxIR);
		
		Long preErrorMark = curve.getIterationLabel() == IterationLabel.RT_CURVE ? curve.getErrorMark() : null;
		
		//we allow errorMark == null, if backjump criteria was not reached during RTcurve
		//if we didn't process RTcurve at all, max-jOPS criteria will fail
		boolean maxIRCriteria = maxIR != null &&
                (preErrorMark == null || preErrorMark > maxIR);

		// The mark must be strictly above max-jOPS: with maxIR 5000, a mark of 6000 passes and a
		// mark of 5000 fails, while a null maxIR always fails.
		context.put("maxIRCriteria", maxIRCriteria);
		if (!maxIRCriteria) {
			String errorReason = curve.getErrorReason();
			context.put("errorReason", errorReason != null ? errorReason : "");
		}
		context.put("maxIR",    maxIRs);

        String hbIRss;
        String hbMark;
        String presetIR;

		// When reading from a raw file, the marks saved by an earlier run are reused; otherwise
		// they are read from source data and written out so a later raw-file run sees the same
		// values.
		if (inRawFile()) {
            hbIRss = (String) dataFromRawFile("highBoundIR_Settled");
            hbMark = (String) dataFromRawFile("highBoundIR");
            presetIR = (String) dataFromRawFile("presetIR");
		} else {
			hbIRss = convert(data.getMarks().get("highBoundIR_Settled"));
			hbMark = data.getMarks().get("highBoundIR");
            presetIR = data.getMarks().get("presetIR");

            dataToRawFile("highBoundIR_Settled", hbIRss);
			dataToRawFile("highBoundIR", hbMark);
            dataToRawFile("presetIR", presetIR);
		}

		// A missing mark becomes 0, which fails the high-bound check; a non-numeric mark throws
		// NumberFormatException.
		long hbIR 	= hbMark != null ? Long.valueOf(hbMark) : 0;
		boolean hbIRCriteria = hbIR > 0;
        String hbIRs  = convert(hbMark);

		context.put("hbIRCriteria", hbIRCriteria);
		context.put("hbIR",     hbIRs);
		context.put("hbIRsettled", hbIRss);
		
		List<Long> lastSuccessesForSLAs = new ArrayList<>();

		List<Pair<Integer, Long>> slaIRs = new ArrayList<>();
        // computeCriticalIR fills lastSuccessesForSLAs and slaIRs as output lists.
        Long criticalIR = curve.getIterationLabel() == IterationLabel.RT_CURVE ? computeCriticalIR(reqNamesCritical, lastSuccessesForSLAs, slaIRs) : null;

        // Takes the highest last-passing IR found for any critical target at the critical
        // percentile; with none, it is null and the probes check fails.
        Long lastSuccessForSLAs = lastSuccessesForSLAs.isEmpty() ? null : Collections.max(lastSuccessesForSLAs);
        // Outside RT_CURVE, the probes check counts as passed.
        boolean numberOfProbesCriteria = curve.getIterationLabel() == IterationLabel.RT_CURVE ? checkNumberOfProbesCriteria(lastSuccessForSLAs) : true;

        // A failed probes check only blanks the printed and templated value; the reporter result
        // and the returned Result still get the computed criticalIR.
        String criticalIRs = convert(numberOfProbesCriteria ? criticalIR : null);
        context.put("criticalIR", criticalIRs);
		context.put("slaIRs", slaIRs);

		reporter.getPw().println("RUN RESULT: hbIR (max attempted) = " + hbIRs + ", hbIR (settled) = " + hbIRss +
				", max-jOPS = " + maxIRs +
				", critical-jOPS = " + criticalIRs);
		reporter.getResult().setMaxIR(maxIR);
		reporter.getResult().setCriticalIR(criticalIR);
		reporter.getResult().setSLAjOPS(slaIRs);

		if (!numberOfProbesCriteria) {
			reporter.getResult().getValidationReport().addError("Number of Probes Criteria validation failed");
		}
		if(!hbIRCriteria) {
			reporter.getResult().getValidationReport().addError("High Bound validation failed");			
		}
		if(!maxIRCriteria) {
			reporter.getResult().getValidationReport().addError("max-jOPS and critical-jOPS validation failed");			
		}
		
		// presetIR is parsed only when present, so it stays null when the mark is absent.
		return new Result(hbIR, maxIR, criticalIR, lastSuccessForSLAs, presetIR != null ? Long.valueOf(presetIR) : null);
	}
	
    private static <T> String convert(T value) {
		return value == null ? "N/A" : String.valueOf(value);
	}

	/**
	 * maxIR is the last IR in the unbroken run of OK points from the start. For example, with 1000
	 * ok, 2000 ok, 3000 fail, 4000 ok, 5000 fail, maxIR is 2000, and 4000 does not count because
	 * counting has begun. The walk stops at 5000, the third step after the run. The five-slot
	 * window feeds the template's maxIR table.
	 */
	private Long computeMaxIR() {
		Window<Pair<Boolean, String>> irWindow = new Window<>(5);
		int stepsAfterMaxIR = 0;
		Long maxIR  	= null;
		for (Long ir: curve.getIRs()) {
			irWindow.add(new Pair<>(curve.isOk(ir), String.valueOf(ir)));
			
			if (stepsAfterMaxIR == 0 && curve.isOk(ir)) {
				maxIR = ir;
			} else {
				++stepsAfterMaxIR; 
				if (stepsAfterMaxIR > 2)
					break;
			}
		}

		// IRs are held as strings, so they are compared as numbers; a string sort would put
		// "10000" before "9000".
		List<Pair<Boolean, String>> res = new ArrayList<Pair<Boolean,String>>(irWindow.getAll());
		Collections.sort(res, new Comparator<Pair<Boolean, String>>() {

			@Override
			public int compare(Pair<Boolean, String> o1, Pair<Boolean, String> o2) {
				return Long.compare(Long.valueOf(o1.getRight()), Long.valueOf(o2.getRight()));
			}
			
		});
		context.put("maxIRComputation", res);		
		return maxIR;
	}

	/**
	 * Splits the leading run of OK IRs into those whose response time at the given percentile is
	 * within targetRT and those above it. The split stops at the first non-OK IR and skips IR 0.
	 * SafeTreeSet lets firstOver and lastUnder return null for an empty side.
	 */
	private FilteredPoints filterPoints(CreateMap<Long, ResponseTimeCurve.PercentileValues> levels, int level, int targetRT) {
		SortedSet<Long> under = new SafeTreeSet<>();
		SortedSet<Long> over  = new SafeTreeSet<>();

		for (long ir : curve.getIRs()) {
			if (!curve.isOk(ir))
				break;
			if (ir == 0) {
				continue;
			}
            double rtForPercentile = levels.getOrCreate(ir).get(level).left;
            if (rtForPercentile <= targetRT) {
				under.add(ir);
			} else {
				over.add(ir);
			}
		}
		return new FilteredPoints(under, over);
	}
	
	/**
	 * A null argument means "no value", so the other argument wins.
	 */
	private Long getMin(Long a, Long b) {
		if (a == null) return b;
		if (b == null) return a;
		return Math.min(a, b);
	}

	/**
	 * For each percentile and target, this computes the overall critical IR under the key
	 * "targetRT level" and a per-request one under "request targetRT level". Each percentile then
	 * gets a geometric mean over criticalIRtarget. The maps go into the context before they are
	 * filled, so the template sees their final contents. The method returns null when
	 * criticalIRperc is not among targetPercentiles, since that key is never written.
	 */
	private Long computeCriticalIR(Set<BusinessRequestName> reqNames, List<Long> lastSuccessesForSLAs, List<Pair<Integer, Long>> slaIRs) {
		Map<String, Long> ultimateCriticalIRs = new HashMap<String, Long>();
		context.put("ultimateCriticalIRs", ultimateCriticalIRs);
		
		Map<String, Long> criticalIRs = new HashMap<String, Long>();
		context.put("criticalIRs", criticalIRs);
		
		Map<String, String> criticalIRDetails = new HashMap<String, String>();
		context.put("criticalIRDetails", criticalIRDetails);
		logLn("critical-jOPS calculation");
		for (int level : targetPercentiles) {
			for (int targetRT: targetUsecs) {
				logLn(" Overall Response time target is " + targetRT + "us at " + level + "-th percentile.");
				FilteredPoints points = filterPoints(curve.getLevelsMap(), level, targetRT);
				criticalIRDetails.put(targetRT + " " + level, escapeNull(points.lastUnder()) + " / " + escapeNull(points.firstOver()));
				
				ultimateCriticalIRs.put(targetRT + " " + level, getCriticalIR(points));
				// Only the critical percentile and critical targets feed the last-success list
				// used by the probes check.
				if (level == criticalIRperc && criticalIRtarget.contains(targetRT) && points.lastUnder() != null) {
					lastSuccessesForSLAs.add(points.lastUnder());
				}
				
				boolean noLastSuccessPoint = false;
				Long indiLastSuccess = null;
				Long indiFirstFailure = null;
				
				for (BusinessRequestName reqName: reqNames) {
					logLn(" " + reqName + " Response time target is " + targetRT + "us at " + level + "-th percentile.");
					FilteredPoints indiPoints = filterPoints(curve.getLevelsMap(reqName), level, targetRT);
					// This flag is overwritten on each request, so after the loop it holds the
					// value for the last request visited.
					noLastSuccessPoint = indiPoints.lastUnder() == null;
					indiLastSuccess = getMin(indiLastSuccess, indiPoints.lastUnder());
					indiFirstFailure = getMin(indiFirstFailure, indiPoints.firstOver());
					criticalIRs.put(reqName + " " + targetRT + " "  + level, getCriticalIR(indiPoints));
				}
				criticalIRDetails.put("individual " + targetRT + " " + level, escapeNull(noLastSuccessPoint ? null : indiLastSuccess) + " / " + escapeNull(indiFirstFailure));				
			}
			// The format "%1d " + level, filled with a target, rebuilds the keys written above;
			// for example, target 10000 at level 99 gives "10000 99". SLA pairs are collected only
			// for the critical percentile.
			ultimateCriticalIRs.put("Geomean " + level, getGeomean(ultimateCriticalIRs, "%1d " + level, level == criticalIRperc ? slaIRs : null));
			for (BusinessRequestName reqName: reqNames) {
				criticalIRs.put("Geomean " + reqName + " " + level, getGeomean(criticalIRs, reqName + " %1d " + level, null));
			}
		}
				
		return ultimateCriticalIRs.get("Geomean " + criticalIRperc);
	}

	/**
	 * A target with no critical IR counts as 0, and a zero entry drives the geometric mean to 0.
	 * For example, the values 4000 and 9000 give sqrt(36,000,000) = 6000.
	 */
	private long getGeomean(Map<String, Long> criticalIR, String keyFormat, List<Pair<Integer, Long>> slaIRs) {
		DescriptiveStatistics stat = new DescriptiveStatistics();
		List<Long> values = new ArrayList<>();
		
		for (int targetRT: criticalIRtarget) {
			Long cIR = criticalIR.get(String.format(keyFormat, targetRT));
			cIR = cIR == null ? 0 : cIR;
			
			values.add(cIR);
			stat.addValue(cIR);
			
			if (slaIRs != null) {
				slaIRs.add(new Pair<>(targetRT, cIR));
			}
		}
		return Math.round(stat.getGeometricMean());
	}

	private static <T> String escapeNull(T value) {
		return value == null ? "-" : String.valueOf(value);
	}

	/**
	 * With only passing points, the highest one is returned; with no passing points, the result is
	 * null. Otherwise the method looks at the overlap zone, made of passing points at or above the
	 * first failure and failing points below the last pass. For example, under {1000, 2000, 4000}
	 * and over {3000, 5000} give a zone of {3000, 4000}.
	 */
	private Long getCriticalIR(FilteredPoints points) {
        SortedSet<Long> pointsUnder = points.getUnder();
        SortedSet<Long> pointsOver = points.getOver();

		logLn("points under target: " + pointsUnder);
		logLn("points over target: " + pointsOver);

		if (pointsUnder.size() > 0 && pointsOver.size() == 0) {
			//could use only one point without comparison, returned point probably safe
			return pointsUnder.last(); 
		} else if (pointsUnder.size() == 0) {
			//no points under the target, nothing to compute from
			return null;
		} else {
			// These are TreeSet views, not SafeTreeSet, so first and last on them would throw when
			// empty; the size checks below guard that.
			SortedSet<Long> pointUnderUncert = pointsUnder.tailSet(pointsOver.first());
			SortedSet<Long> pointsOverUncert = pointsOver.headSet(pointsUnder.last());
			if (pointsOverUncert.size() != 0 && pointUnderUncert.size() != 0) {
				//averaging model
				SortedSet<Long> uncertInterval = new TreeSet<Long>();
				uncertInterval.addAll(pointUnderUncert);
				uncertInterval.addAll(pointsOverUncert);
				logLn("critical-jOPS swings in " + uncertInterval);
				logLn("points under there: " + pointUnderUncert);
				logLn("points over there: " + pointsOverUncert);
				// For example, with failures {3000, 4000} and a pass at 5000 in the zone, nOver is
				// 2 and nUnder is 1, giving (3000*2 + 5000*1) / 3 = 3666 after integer division.
				Long first = uncertInterval.first();
				Long last  = uncertInterval.last();
				int nOver  = pointsOverUncert.size();
				int nUnder = pointUnderUncert.size();
				//average first over and last under, weighted by number of points in each class
                long criticalIR = (first * nOver + last * nUnder) / (nOver + nUnder);
				logLn(" First target pass-over was experienced at IR = " + first + ".");
				logLn(" Last target pass-under was experienced at IR = " + last + ".");
				logLn(" Uncertainty area includes " + nOver + " points over, " + nUnder + " points under.");
				logLn(" critical-jOPS is therefore " + criticalIR+ " ops/sec.");
				return criticalIR;
			} else {
                // With no overlap, the result is the midpoint between the last pass and the first
                // failure; for example, under {1000, 2000} and over {3000} give 2500.
                return (pointsOver.first() + pointsUnder.last()) / 2L;
			}
		}
	}

    /**
     * Only IRs in the range (0, lastSuccessPoint] are checked. Any point below the hard limit
     * fails the check. The check also fails when the share of points below the soft limit exceeds
     * 1 - softPercent/100; for example, with softPercent 75, 3 of 10 soft failures is 0.3 > 0.25,
     * which fails. The message is placed in the context before it is filled, and a null
     * lastSuccessPoint returns false with an empty message.
     */
    private boolean checkNumberOfProbesCriteria(Long lastSuccessPoint) {
        StringBuilder message = new StringBuilder();
        context.put("checkNumberOfProbesCriteria", message);

        if (lastSuccessPoint == null) {
            return false;
        }
        boolean result = true;
        List<Long> hardLimitFailures = new ArrayList<>();
        List<Long> softLimitFailures = new ArrayList<>();
        double totalPoints = 0;

        for (long ir : curve.getIRs()) {
            // This is computed before the range test; the arithmetic is double, so IR 0 yields
            // infinity or NaN rather than an exception.
            double percent = 100.0 * curve.getIrByProbes(ir) / ir;
            if (0 < ir && ir <= lastSuccessPoint) {
                totalPoints++;
                if (percent < probesRatioSoftLimit) {
                    softLimitFailures.add(ir);
                }
                if (percent < probesRatioHardLimit) {
                    hardLimitFailures.add(ir);
                }
            }
        }

        if (totalPoints > 0) {
            if (hardLimitFailures.size() > 0) {
                result = false;
                message.append(" critical-jOPS did not pass strong check to # of probes: ").append(hardLimitFailures.toString()).append("\n");
            }

            if (softLimitFailures.size() / totalPoints > 1.0 - probesRatioSoftLimitPercent / 100.0) {
                result = false;
                message.append(" critical-jOPS did not pass weak check to # of probes: ").append("\n");
                message.append("   % of passed points: ").append(100 * (1.0 - softLimitFailures.size() / totalPoints)).append("\n");
                message.append("   Points under: ").append(softLimitFailures.toString()).append("\n");
            }
        }

        if (!result) {
            message.append(" Try to increase the number of customer driver threads to pass minimum # of probes criteria");
            addMessage(message.toString());
        }
        return result;
    }
	
	/**
	 * hbIR is never null here, but getMaxIR and getCriticalIR unbox and throw NullPointerException
	 * on null, so check the matching available method first.
	 */
	public static class Result {
		private final Long hbIR;
		private final Long maxIR;
		private final Long criticalIR;
		private final Long lastSuccessForSLAs;
        private final Long presetIR;

        public Result(Long hbIR, Long maxIR, Long criticalIR, Long lastSuccessForSLAs, Long presetIR) {
			super();
			this.hbIR = hbIR;
			this.maxIR = maxIR;
			this.criticalIR = criticalIR;
			this.lastSuccessForSLAs = lastSuccessForSLAs;
            this.presetIR = presetIR;
		}

		public Long getPresetIR() {
            return presetIR;
        }


		public long getHB() {
			return hbIR;
		}

		public long getMaxIR() {
			return maxIR;
		}

		public long getCriticalIR() {
			return criticalIR;
		}

		public Long getLastSuccessForSLAs() {
			return lastSuccessForSLAs;
		}
		
		public boolean maxIRavailable() {
			return maxIR != null;
		}
		
		public boolean criticalIRavailable() {
			return criticalIR != null;
		}
		
		public boolean lastSuccessForSLAsavailable() {
			return lastSuccessForSLAs != null;
		}
	}
	
	/**
	 * first and last return null on an empty set instead of throwing NoSuchElementException; views
	 * obtained by headSet or tailSet do not inherit this.
	 */
	public static class SafeTreeSet<E> extends TreeSet<E> {

        private static final long serialVersionUID = -8194181798209875299L;

        @Override
		public E first() {
			if (!isEmpty()) {
				return super.first();
			}
			return null;
		}
		
		@Override
		public E last() {
			if (!isEmpty()) {
				return super.last();
			}
			return null;
		}
	}
	
	/**
	 * firstOver and lastUnder are null-safe only because filterPoints builds both sets as
	 * SafeTreeSet.
	 */
	public static class FilteredPoints {
		private final SortedSet<Long> under;
		private final SortedSet<Long> over;
		
		public FilteredPoints(SortedSet<Long> under, SortedSet<Long> over) {
			this.under = under;
			this.over = over;
		}
		
		public Long firstOver()  { return over.first();  }
		public Long lastUnder()  { return under.last();  }

		public SortedSet<Long> getOver() {
			return over;
		}

		public SortedSet<Long> getUnder() {
			return under;
		}		
	}
}
