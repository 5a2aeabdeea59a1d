/*
 * Builds the request-mix charts. It creates the images/requestMix output directory, then takes the
 * attribute names from the attribute-parsing task and pulls out each request name found between
 * braces. For every name it creates one success visitor and one failure visitor, and a single data
 * pass fills all of them. Each success series then becomes a labelled timeline, and the timelines
 * are drawn twice: as an absolute stacked area and as a relative one.
 */
package org.dordetix.jbb.reporter.tasks;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dordetix.jbb.infra.txinjector.BusinessRequestName;
import org.dordetix.jbb.reporter.RegexpVisitor;
import org.dordetix.jbb.reporter.Reporter;
import org.dordetix.jbb.reporter.SourceData;
import org.dordetix.jbb.reporter.Timeline;

public class RequestMixTask extends AbstractReporterTask {
    private static final long serialVersionUID = -5025132018236542375L;
    private final SourceData data;
    private Collection<String> attrs;
    private final ParseAttributes parseAttrsTask;

    public RequestMixTask(Reporter reporter, SourceData data, ParseAttributes parseAttrsTask) {
        super(reporter, "Request mix statistics");
        this.data = data;
        this.parseAttrsTask = parseAttrsTask;
    }


    @Override
    public void innerCompute() {
        // If the directory cannot be created, the task returns at once: it does not join the
        // attribute task and renders nothing.
        if (!reporter.createResDir("images", "requestMix")) {
            return;
        }

        // build request mix chart
        attrs = join(parseAttrsTask);
        // The same request name appears in many attribute names, so the set drops the duplicates.
        // It also keeps the names in their natural order, which both loops below follow, so the
        // stacked series keep a fixed order.
        Set<BusinessRequestName> reqNames = new TreeSet<>();

        // iterate over all attribute file names to find request names
        Pattern pattern = Pattern.compile("controller\\.txInjector\\.(.*)\\.\\{(.*)\\}(.*)");
        for (String attr : attrs) {
            Matcher matcher = pattern.matcher(attr);
            // Group 2 is the text inside the braces. For example,
            // "controller.txInjector.X.{NAME}.success" yields "NAME"; attribute names without that
            // shape are skipped.
            if (matcher.matches()) {
                String reqName = matcher.group(2);
                reqNames.add(BusinessRequestName.valueOf(reqName));
            }
        }


        Map<BusinessRequestName, RegexpVisitor> successVisitors = new HashMap<>();
        Map<BusinessRequestName, RegexpVisitor> failedVisitors = new HashMap<>();

        // create visitors to accumulate data for each request
        for (BusinessRequestName reqName : reqNames) {
            // Each visitor selects the attributes whose name has the request's braced name
            // followed by the success or failed suffix.
            successVisitors.put(reqName, new RegexpVisitor(attrs, "(.*)\\{" + reqName + "\\}.success"));
            failedVisitors.put(reqName, new RegexpVisitor(attrs, "(.*)\\{" + reqName + "\\}.failed"));
        }

        // read data
        data.runPass(successVisitors.values(), failedVisitors.values());

        List<Timeline> timelines = new ArrayList<>();
        for (BusinessRequestName reqName : reqNames) {
            RegexpVisitor visitor = successVisitors.get(reqName);
            // Only the success visitors feed the chart. Their data is turned into a difference
            // series, integrated with the reporter's smoothing setting, named after the request
            // and labelled per second.
            Timeline timeline = visitor.getData().getDifference().integrate(reporter.getSmooth()).setName(reqName.getLongName())
                    .setValueLabel("#/sec");
            timelines.add(timeline);
        }
        reporter.renderStackedArea("Request mix", Paths.get("requestMix", "requestMix").toString(), timelines);
        // The relative chart passes true and keeps only the timelines that Reporter.filter lets
        // through at 0.01, which the title calls the >1% share.
        reporter.renderStackedArea("Request mix (relative, filtered >1%)", Paths.get("requestMix", "requestMix-percent").toString(),
                Reporter.filter(timelines, 0.01), true);
    }
}
