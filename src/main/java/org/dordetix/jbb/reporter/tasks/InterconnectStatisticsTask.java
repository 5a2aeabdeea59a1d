/*
 * Builds the interconnect part of the report from the parsed attribute names. It finds link
 * signatures of the form source%destination%transport and payload names, then publishes
 * per-transport text statistics and a per-link table into the reporter's parent Velocity context.
 * The outer task first waits for the attribute parsing task. It then runs one summary task per
 * TransportType and joins their text, and finally runs the table task together with one link task
 * per source/destination pair when the reporter level is above 2. Each link task renders payload,
 * transport and total charts and appends an HTML page task to the shared templates list. Every
 * nested task reads the outer attrs field, so that field must be set before any of them runs.
 */
package org.dordetix.jbb.reporter.tasks;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.RecursiveAction;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.dordetix.jbb.core.collections.HashMultiMap;
import org.dordetix.jbb.core.collections.MultiMap;
import org.dordetix.jbb.core.collections.Pair;
import org.dordetix.jbb.core.comm.transport.TransportType;
import org.dordetix.jbb.reporter.DataPoint;
import org.dordetix.jbb.reporter.RegexpVisitor;
import org.dordetix.jbb.reporter.Reporter;
import org.dordetix.jbb.reporter.SourceData;
import org.dordetix.jbb.reporter.Timeline;
import org.dordetix.jbb.util.StringSubTree;

public class InterconnectStatisticsTask extends AbstractReporterTask {
    private static final long serialVersionUID = -963809114142968321L;

    private final Template icLinkReport;

    private final SourceData data;
    /**
     * Attribute names produced by parseAttrsTask; null until innerCompute joins that task, and
     * read by every nested task, all of which are started only after the join.
     */
    private Collection<String> attrs;

    private final ParseAttributes parseAttrsTask;

    /**
     * Distinct "source%destination%transport" strings taken from attribute names; filled only by
     * innerCompute.
     */
    private final Set<String> signatures;
    /**
     * List passed in by the caller; this class only appends one page-rendering task per link to
     * it.
     */
    private final List<Reporter.RenderTemplateTask> templates;

    public InterconnectStatisticsTask(Reporter reporter, Template icLinkReport, SourceData data,
            ParseAttributes parseAttrsTask, List<Reporter.RenderTemplateTask> templates) {
        super(reporter, "Interconnect Statistics");

        this.icLinkReport = icLinkReport;
        this.data = data;
        this.parseAttrsTask = parseAttrsTask;
        this.signatures = new HashSet<>();
        this.templates = templates;
    }

    @Override
    public void innerCompute() {
        // Blocks until attribute parsing has finished, because every later step and nested task
        // works on attrs.
        attrs = join(parseAttrsTask);

        // Discovering all unique link signatures
        Pattern pattern = Pattern.compile("(.*)\\.interconnect\\.%(.*)%(.*?)");
        // The second group is greedy and stops at the last '%', so
        // "x.interconnect.%n1%n2%tcp%packets.count" yields the signature "n1%n2%tcp"; payload
        // counters on the same link yield the same signature, and the set drops the duplicates.
        for (String attr : attrs) {
            Matcher matcher = pattern.matcher(attr);
            if (matcher.matches()) {
                String signature = matcher.group(2);
                signatures.add(signature);
            }
        }

        // Discovering all payloads
        Pattern patternPayload = Pattern.compile("(.*?)%(.*?)%(.*?)%(.*?)%packets.payload.count.(.*?)");
        Set<String> payloads = new HashSet<>();
        // Group five is whatever follows "packets.payload.count." at the end of the name, so
        // "x.interconnect.%n1%n2%tcp%packets.payload.count.Ping" adds "Ping".
        for (String attr : attrs) {
            Matcher matcher = patternPayload.matcher(attr);
            if (matcher.matches()) {
                String payload = matcher.group(5);
                payloads.add(payload);
            }
        }

        VelocityContext parentContext = reporter.getParentContext();
        // The same payload set is handed to every transport task below, which only reads it.
        parentContext.put("payloads", payloads);

        // Demangle all pairs of signatures
        MultiMap<Pair<String, String>, String> pairs = new HashMultiMap<>();
        // Each signature must split into at least three '%'-separated parts, or demangled[2]
        // throws. Keying by the (source, destination) pair gathers a link's transports, so
        // "n1%n2%tcp" and "n1%n2%udp" give (n1,n2) -> tcp, udp.
        for (String signature : signatures) {
            String[] demangled = signature.split("%");
            pairs.put(new Pair<>(demangled[0], demangled[1]), demangled[2]);
        }

        Collection<ForkJoinTask> tasks = new ArrayList<>();

        // Per-link charts and pages are made only above level 2; at lower levels only the table
        // and the transport summaries are produced.
        if (reporter.getLevel() > 2) {
            if (pairs.size() > 0) {
                // Directories are created only when at least one link exists. If any creation
                // fails, the method returns before any subtask runs, so neither transportStats nor
                // the table values reach the context.
                if (!reporter.createResDir("images", "icTransport")
                        || !reporter.createResDir("images", "icPayload")
                        || !reporter.createResDir("images", "icPayload")
                        || !reporter.createResDir("images", "icTotal")
                        || !reporter.createResDir("html", "ic"))
                    return;
            }

            for (Pair<String, String> pair : pairs.keySet()) {
                // One link task per pair, carrying every transport seen on that link.
                tasks.add(new InterconnectLinkTask(pair.left, pair.right, pairs.get(pair)));
            }
        }

        // Table is mandatory since it provides context variables
        tasks.add(new InterconnectTableTask(reporter, pairs));

        // A summary task is made for every TransportType, not only those found in signatures; a
        // type without traffic yields an empty string.
        Collection<InterconnectTransportTask> transportTasks = new ArrayList<>();
        for (TransportType type : TransportType.values()) {
            transportTasks.add(new InterconnectTransportTask(
                    reporter, type, payloads));
        }

        StringBuilder result = new StringBuilder();
        // The stopwatch is stopped while invokeAll runs and restarted afterwards, so the time
        // spent in subtasks is kept out of this task's own measurement.
        stopWatch.stop();
        ForkJoinTask.invokeAll(transportTasks);
        stopWatch.start();
        // Joining in list order keeps the text in TransportType.values() order whatever order the
        // tasks finished in; each block is followed by an extra newline.
        for (InterconnectTransportTask task : transportTasks) {
            result.append(join(task)).append("\n");
        }

        parentContext.put("transportStats", result.toString());

        stopWatch.stop();
        // The table and link tasks start only after transportStats has been put into the parent
        // context.
        ForkJoinTask.invokeAll(tasks);
        stopWatch.start();
    }

    /**
     * Produces the fixed-width text block for one transport: a totals line, a separator, then one
     * line per payload that has packets, ordered by packet count with the largest first.
     */
    public class InterconnectTransportTask extends AbstractReporterResultTask<String> {
        private static final long serialVersionUID = 5604119455329909137L;

        private final TransportType type;
        private final Set<String> payloads;

        public InterconnectTransportTask(Reporter reporter, TransportType type, Set<String> payloads) {
            super(reporter, "Transport statistics for " + type);

            this.type = type;
            this.payloads = payloads;
        }

        @Override
        protected String innerCompute() {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);

            // Both patterns fix only the transport and accept any source and destination, so these
            // visitors select this transport's counters on every link.
            RegexpVisitor totalCountVisitor =
                    new RegexpVisitor(attrs, "(.*?)%(.*?)%" + type + "%packets.count");
            RegexpVisitor totalSizeVisitor =
                    new RegexpVisitor(attrs, "(.*?)%(.*?)%" + type + "%packets.size");
            data.runPass(totalCountVisitor, totalSizeVisitor);

            // Zero or missing packet counts make the whole block empty, and no payload visitors
            // are built.
            if (getTotal(totalCountVisitor.getData()) <= 0) {
                return "";
            }

            // Columns are name, packets per second, size rate divided by 1024, average packet
            // size, total packets and total size divided by 1024. Example: 2000 packets and
            // 1,024,000 bytes with last timestamps of 1e10 ns give 200 pps, 100 kbps and 512 b,
            // because 102400 / 200 = 512.
            pw.printf("%40s: %10.2f pps %10.2f kbps %5.0fb %15.2f %15.2f kb\n",
                    type + " totals",
                    getDerivative(totalCountVisitor.getData()),
                    getDerivative(totalSizeVisitor.getData()) / 1024,
                    getDerivative(totalSizeVisitor.getData()) / getDerivative(totalCountVisitor.getData()),
                    getTotal(totalCountVisitor.getData()),
                    getTotal(totalSizeVisitor.getData()) / 1024
            );

            pw.printf("----------------------------------------------------------------------------------------------------------------\n");

            {
                Map<String, RegexpVisitor> payloadCountVisitors = new HashMap<>();
                Map<String, RegexpVisitor> payloadSizeVisitors = new HashMap<>();
                // Two visitors per payload, bound to this transport's payload count and size
                // counters.
                for (String payload : payloads) {
                    payloadCountVisitors.put(payload, new RegexpVisitor(attrs, "(.*?)%(.*?)%" + type + "%packets.payload.count." + payload));
                    payloadSizeVisitors.put(payload, new RegexpVisitor(attrs, "(.*?)%(.*?)%" + type + "%packets.payload.size." + payload));
                }

                // A single pass over the data feeds every payload visitor at once.
                data.runPass(payloadCountVisitors.values(), payloadSizeVisitors.values());

                List<String> sortedPayloads = new ArrayList<>(payloads);
                // The negation turns Double.compare into descending order of total packet count.
                Collections.sort(sortedPayloads, new Comparator<String>() {
                    @Override
                    public int compare(String o1, String o2) {
                        Timeline count1 = payloadCountVisitors.get(o1).getData();
                        Timeline count2 = payloadCountVisitors.get(o2).getData();

                        return -Double.compare(getTotal(count1), getTotal(count2));
                    }
                });

                for (String payload : sortedPayloads) {
                    Timeline countTL = payloadCountVisitors.get(payload).getData();
                    Timeline sizeTL = payloadSizeVisitors.get(payload).getData();

                    // Payloads never seen on this transport are left out of the block.
                    if (getTotal(countTL) > 0) {
                        pw.printf("%40s: %10.2f pps %10.2f kbps %5.0fb %15.2f %15.2f kb\n",
                                payload,
                                getDerivative(countTL),
                                getDerivative(sizeTL) / 1024,
                                getDerivative(sizeTL) / getDerivative(countTL),
                                getTotal(countTL),
                                getTotal(sizeTL) / 1024
                        );
                    }
                }
            }

            pw.println();
            pw.flush();
            return sw.toString();
        }
    }

    /**
     * Average rate since time zero. The last value is multiplied by the nanoseconds in one second
     * and divided by the last timestamp, so the timestamp is treated as nanoseconds. Example:
     * value 500 at 2e9 ns gives 250 per second. A timeline with no points gives 0.
     */
    public static double getDerivative(Timeline timeline) {
        DataPoint point = timeline.getLast();
        return point == null ? 0 : point.getValue() * TimeUnit.SECONDS.toNanos(1) / point.getTime();
    }

    /**
     * The last value of the timeline, or 0 when the timeline has no points.
     */
    public static double getTotal(Timeline timeline) {
        DataPoint point = timeline.getLast();
        return point == null ? 0 : point.getValue();
    }

    /**
     * Computes, for each link, the packet rate and the size rate in units of 1024 bytes per
     * second, and publishes them under the label "source destination". It also publishes every
     * endpoint in a StringSubTree built with ".".
     */
    public class InterconnectTableTask extends AbstractReporterTask {
        private static final long serialVersionUID = -329689714644969941L;

        private final MultiMap<Pair<String, String>, String> pairs;

        public InterconnectTableTask(Reporter reporter, MultiMap<Pair<String, String>, String> pairs) {
            super(reporter, "Interconnect table");
            this.pairs = pairs;
        }

        @Override
        public void innerCompute() {
            // Tree maps and a tree set keep the labels and endpoints sorted by name.
            Map<String, String> icSizes = new TreeMap<>();
            Map<String, String> icCounts = new TreeMap<>();
            SortedSet<String> icTargets = new TreeSet<>();

            // Concurrent maps, because the parallel actions below write into them at the same
            // time.
            final Map<Pair<String, String>, RegexpVisitor> packetCountVisitors = new ConcurrentHashMap<>();
            final Map<Pair<String, String>, RegexpVisitor> packetSizeVisitors = new ConcurrentHashMap<>();

            Collection<ForkJoinTask> tasks = new ArrayList<>();

            for (Pair<String, String> pair : pairs.keySet()) {
                final Pair<String, String> localPair = pair;

                // One action per pair builds that pair's two visitors. Any text may sit between
                // the destination's '%' and the counter name, so every transport on the link is
                // matched.
                tasks.add(new RecursiveAction() {
                    private static final long serialVersionUID = -3494982761752095491L;

                    @Override
                    protected void compute() {
                        packetCountVisitors.put(localPair, new RegexpVisitor(attrs,
                                "(.*?)%" + localPair.left + "%" + localPair.right + "%(.*?)packets.count"));
                        packetSizeVisitors.put(localPair, new RegexpVisitor(attrs,
                                "(.*?)%" + localPair.left + "%" + localPair.right + "%(.*?)packets.size"));
                    }
                });
            }

            stopWatch.stop();
            ForkJoinTask.invokeAll(tasks);
            stopWatch.start();

            // Must follow invokeAll, since the pass reads the visitors that the actions have just
            // put into the maps.
            data.runPass(packetCountVisitors.values(), packetSizeVisitors.values());

            for (Pair<String, String> pair : pairs.keySet()) {
                DataPoint countPoint = packetCountVisitors.get(pair).getData().getLast();
                DataPoint sizePoint = packetSizeVisitors.get(pair).getData().getLast();

                // Same rate formula as getDerivative. The size is further divided by 1024:
                // 2,048,000 bytes at 4e9 ns gives 512,000 bytes per second, shown as 500.00.
                Double count = countPoint == null ? 0.0 : countPoint.getValue()
                        * TimeUnit.SECONDS.toNanos(1) / countPoint.getTime();
                Double size = sizePoint == null ? 0.0 : sizePoint.getValue()
                        * TimeUnit.SECONDS.toNanos(1) / sizePoint.getTime() / 1024;

                String label = pair.left + " " + pair.right;
                // String.format uses the default locale, so the decimal separator follows that
                // locale.
                icSizes.put(label, String.format("%.2f", size));
                icCounts.put(label, String.format("%.2f", count));

                // Both endpoints go into the set, so a node that appears on several links is
                // listed once.
                icTargets.add(pair.left);
                icTargets.add(pair.right);
            }

            StringSubTree tree = new StringSubTree(".");
            tree.addAll(icTargets);

            VelocityContext context = reporter.getParentContext();
            context.put("icSizes", icSizes);
            context.put("icCounts", icCounts);
            context.put("icTargets", tree);
        }
    }

    /**
     * For one link, runs the payload, transport and totals chart tasks in parallel, then appends a
     * page-rendering task for that link.
     */
    private class InterconnectLinkTask extends RecursiveAction {
        private static final long serialVersionUID = 6458281831934917285L;

        private final String source, destination;
        private final Collection<String> transports;

        public InterconnectLinkTask(String source, String destination, Collection<String> transports) {
            this.source = source;
            this.destination = destination;
            this.transports = transports;
        }

        @Override
        protected void compute() {
            // The chart tasks build the same "source-destination" label for their file names, so
            // the page and its charts share one name.
            String label = source + "-" + destination;

            stopWatch.stop();
            ForkJoinTask.invokeAll(
                    new InterconnectLinkPayloadsTask(reporter, source, destination, transports),
                    new InterconnectLinkTransportTask(reporter, source, destination, transports),
                    new InterconnectLinkTotalsTask(reporter, source, destination, transports)
            );
            stopWatch.start();

            // The link context has its own concurrent map and is chained to the parent context, so
            // the page template can also read report-wide values such as transportStats.
            VelocityContext context = new VelocityContext(new ConcurrentHashMap<String, Object>(), reporter.getParentContext());
            context.put("label", label);
            context.put("source", source);
            context.put("destination", destination);

            templates.add(new Reporter.RenderTemplateTask(reporter,
                    Paths.get(reporter.getTarget(), "html", "ic", reporter.getFileName(label) + ".html"),
                    icLinkReport, context));
        }

    }

    /**
     * Renders two stacked charts of payload counts and sizes on one link, split by transport and
     * payload, plus a dot chart of their ratio.
     */
    private class InterconnectLinkPayloadsTask extends AbstractReporterTask {
        private static final long serialVersionUID = 6458281831934917285L;

        private final String source, destination;

        public InterconnectLinkPayloadsTask(Reporter reporter, String source, String destination, Collection<String> transports) {
            super(reporter, "Interconnect link (payloads): " + source + " -> " + destination + " " + transports);

            this.source = source;
            this.destination = destination;
        }

        @Override
        protected void innerCompute() throws Throwable {
            String label = source + "-" + destination;

            // Group two is greedy and takes the transport, group three the payload:
            // "p%n1%n2%tcp%packets.payload.count.Ping" with source n1 and destination n2 yields
            // (tcp, Ping).
            Pattern pattern = Pattern.compile("(.*?)%" + source + "%" + destination + "%(.*)%packets.payload.count.(.*?)");

            Set<Pair<String, String>> payloads = new HashSet<>();
            for (String attr : attrs) {
                Matcher matcher = pattern.matcher(attr);
                if (matcher.matches()) {
                    payloads.add(new Pair<>(matcher.group(2), matcher.group(3)));
                }
            }

            Map<Pair<String, String>, RegexpVisitor> payloadCounts = new HashMap<>();
            Map<Pair<String, String>, RegexpVisitor> payloadSizes = new HashMap<>();

            for (Pair<String, String> pair : payloads) {
                payloadCounts.put(pair, new RegexpVisitor(attrs,
                        "(.*?)%" + source + "%" + destination + "%" + pair.left + "%packets.payload.count." + pair.right));
                payloadSizes.put(pair, new RegexpVisitor(attrs,
                        "(.*?)%" + source + "%" + destination + "%" + pair.left + "%packets.payload.size." + pair.right));
            }

            // One pass fills every count and size visitor for this link.
            data.runPass(payloadCounts.values(), payloadSizes.values());

            List<Timeline> timelinesPayloadCounts = new ArrayList<>();
            List<Timeline> timelinesPayloadSizes = new ArrayList<>();
            List<Timeline> timelinesPayloadAverages = new ArrayList<>();

            for (Pair<String, String> pair : payloads) {
                Timeline counts = payloadCounts.get(pair).getData().getDifference();
                Timeline sizes = payloadSizes.get(pair).getData().getDifference();

                // Each series is named "transport [payload]", for example "tcp [Ping]".
                String name = pair.left + " [" + pair.right + "]";

                timelinesPayloadCounts.add(counts.setName(name).setValueLabel("pps"));
                timelinesPayloadSizes.add(sizes.setName(name).setValueLabel("bps"));
                timelinesPayloadAverages.add(sizes.divide(counts).setName(name).setValueLabel("average size, bytes"));
            }

            // Chart files sit under icPayload, prefixed with the link label. Thresholds of 0.05
            // are passed for the count and size series and 0.01 for the averages.
            reporter.renderStackedArea("", Paths.get("icPayload", label + "-payloadCounts").toString(),
                    Reporter.filter(timelinesPayloadCounts, 0.05));
            reporter.renderStackedArea("", Paths.get("icPayload", label + "-payloadSizes").toString(),
                    Reporter.filter(timelinesPayloadSizes, 0.05));
            reporter.renderDots("", Paths.get("icPayload", label + "-payloadAverage").toString(),
                    Reporter.filter(timelinesPayloadAverages, 0.01));
        }
    }

    /**
     * Renders three dot charts for one link over all its transports: packet throughput, byte
     * throughput, and bytes divided by packets.
     */
    private class InterconnectLinkTotalsTask extends AbstractReporterTask {
        private static final long serialVersionUID = 6458281831934917285L;

        private final String source, destination;
        private final Collection<String> transports;

        public InterconnectLinkTotalsTask(Reporter reporter, String source, String destination, Collection<String> transports) {
            super(reporter, "Interconnect link (totals): " + source + " -> " + destination + " " + transports);

            this.source = source;
            this.destination = destination;
            this.transports = transports;
        }

        @Override
        protected void innerCompute() throws Throwable {
            String label = source + "-" + destination;

            // The '%' after destination keeps out destinations that merely begin with the same
            // text.
            RegexpVisitor vCount = new RegexpVisitor(attrs, "(.*?)%" + source + "%" + destination + "%(.*)packets.count");
            // It has the same shape as the count pattern, so size and count select counters of the
            // same transports.
            RegexpVisitor vSize = new RegexpVisitor(attrs, "(.*?)%" + source + "%" + destination + "%(.*)packets.size");

            // One pass fills both visitors.
            data.runPass(vCount, vSize);

            Timeline totalCount = vCount.getData().getDifference();
            Timeline totalSize = vSize.getData().getDifference();

            // Series names are empty because each of these charts holds a single series.
            reporter.renderDots("", Paths.get("icTotal", label + "-totalCount").toString(),
                    totalCount.setName("").setValueLabel("Throughput, pps"));
            reporter.renderDots("", Paths.get("icTotal", label + "-totalSize").toString(),
                    totalSize.setName("").setValueLabel("Throughput, bps"));
            reporter.renderDots("", Paths.get("icTotal", label + "-totalSizePerCount").toString(),
                    totalSize.divide(totalCount).setName("").setValueLabel("Average size, bytes"));
        }
    }

    /**
     * Renders per-transport count and size stacked charts for one link, plus a dot chart of size
     * divided by count for each transport.
     */
    private class InterconnectLinkTransportTask extends AbstractReporterTask {
        private static final long serialVersionUID = 6458281831934917285L;

        private final String source, destination;
        private final Collection<String> transports;

        public InterconnectLinkTransportTask(Reporter reporter, String source, String destination, Collection<String> transports) {
            super(reporter, "Interconnect link (transports): " + source + " -> " + destination + " " + transports);

            this.source = source;
            this.destination = destination;
            this.transports = transports;
        }

        @Override
        protected void innerCompute() throws Throwable {
            String label = source + "-" + destination;

            Map<String, RegexpVisitor> transportCounts = new HashMap<>();
            Map<String, RegexpVisitor> transportSizes = new HashMap<>();

            // One count visitor and one size visitor per transport from the link's signatures,
            // each anchored to the exact "%transport%packets.count" or "%transport%packets.size"
            // suffix.
            for (String transport : transports) {
                transportCounts.put(transport, new RegexpVisitor(attrs,
                        "(.*?)%" + source + "%" + destination + "%" + transport + "%packets.count"));
                transportSizes.put(transport, new RegexpVisitor(attrs,
                        "(.*?)%" + source + "%" + destination + "%" + transport + "%packets.size"));
            }

            // One pass fills all the transport visitors of this link.
            data.runPass(transportCounts.values(), transportSizes.values());

            List<Timeline> timelinesTransportCounts = new ArrayList<>();
            List<Timeline> timelinesTransportSizes = new ArrayList<>();
            List<Timeline> timelinesTransportAverages = new ArrayList<>();
            for (String transport : transports) {
                Timeline counts = transportCounts.get(transport).getData().getDifference();
                Timeline sizes = transportSizes.get(transport).getData().getDifference();

                timelinesTransportCounts.add(counts.setName(transport).setValueLabel("pps"));
                timelinesTransportSizes.add(sizes.setName(transport).setValueLabel("bps"));
                timelinesTransportAverages.add(sizes.divide(counts).setName(transport).setValueLabel("average size, bytes"));
            }

            // Unlike the payload charts, these series are passed to the renderer without
            // Reporter.filter.
            reporter.renderStackedArea("", Paths.get("icTransport", label + "-transportCounts").toString(),
                    timelinesTransportCounts);
            reporter.renderStackedArea("", Paths.get("icTransport", label + "-transportSizes").toString(),
                    timelinesTransportSizes);
            reporter.renderDots("", Paths.get("icTransport", label + "-transportAverage").toString(),
                    timelinesTransportAverages);
        }
    }
}
