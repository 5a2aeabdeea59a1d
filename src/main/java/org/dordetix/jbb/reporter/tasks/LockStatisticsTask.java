/*
 * Charts how much time each lock manager source spends waiting. It collects source names from
 * lockmanager attribute names, reads each source's timeWaiting counters in one data pass, and
 * renders all of them as one stacked-area chart named "locks-waiting". It joins parseAttrsTask
 * first, so it runs only after attributes are parsed.
 */
package org.dordetix.jbb.reporter.tasks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dordetix.jbb.reporter.RegexpVisitor;
import org.dordetix.jbb.reporter.Reporter;
import org.dordetix.jbb.reporter.SourceData;
import org.dordetix.jbb.reporter.Timeline;

public class LockStatisticsTask extends AbstractReporterTask {
    private static final long serialVersionUID = 6094044495123194354L;

    private final SourceData data;
    private Collection<String> attrs;

    private final ParseAttributes parseAttrsTask;

    public LockStatisticsTask(Reporter reporter, SourceData data, ParseAttributes parseAttrsTask) {
        super(reporter, "Lock statistics");
        this.data = data;
        this.parseAttrsTask = parseAttrsTask;
    }

    @Override
    public void innerCompute() {
        attrs = join(parseAttrsTask);

        Set<String> sources = new HashSet<>();
        Pattern pattern = Pattern.compile("(.*)\\.(.*?)\\.lockmanager\\.(.*)");
        // The first group is greedy, so group two is the last dotted segment before
        // ".lockmanager."; "a.b.alpha.lockmanager.x" yields "alpha".
        for (String attr : attrs) {
            Matcher matcher = pattern.matcher(attr);
            if (matcher.matches()) {
                sources.add(matcher.group(2));
            }
        }

        Map<String, RegexpVisitor> waitVisitors = new HashMap<>();
        for (String source : sources) {
            // The source text may appear anywhere before "timeWaiting", so any attribute
            // containing that text and ending in timeWaiting is matched.
            waitVisitors.put(source, new RegexpVisitor(attrs, "(.*)" + source + "(.*)timeWaiting"));
        }

        data.runPass(waitVisitors.values());

        List<Timeline> waitTimeLines = new ArrayList<>();
        for (String source : sources) {
            RegexpVisitor waitVisitor = waitVisitors.get(source);
            // NaN points are dropped before differencing, and the division by 1E9 turns
            // nanoseconds into seconds to match the "sec/sec" label.
            Timeline timeline = waitVisitor.getData().filterNan().getDifference().divide(1E9).setName(source)
                    .setValueLabel("time waiting, sec/sec");
            waitTimeLines.add(timeline);
        }
        reporter.renderStackedArea("", "locks-waiting", waitTimeLines);
    }
}
