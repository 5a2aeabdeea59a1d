/*
 * Fills the reporter's shared Velocity context with the benchmark version, key-description lists
 * loaded from classpath resources, and the product descriptions and topology held in the
 * RawResult. It then checks that every described key is present and non-blank in each description.
 * The version strings come from the raw file when one is being replayed. Otherwise they are read
 * from the source marks and written to the raw file. Attribute problems are collected in a local
 * list and added to the result's validation report at the end, while a run-mode mismatch is
 * reported directly. The run mode is obtained by joining the properties task, so that task's
 * result must be available.
 */
package org.dordetix.jbb.reporter.tasks;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.dordetix.jbb.Launcher;
import org.dordetix.jbb.core.collections.CreateMap;
import org.dordetix.jbb.core.collections.MultiMap;
import org.dordetix.jbb.reporter.RawResult;
import org.dordetix.jbb.reporter.Reporter;
import org.dordetix.jbb.reporter.SourceData;

public class BuildReportTask extends AbstractReporterTask {
    private static final long serialVersionUID = 5537624793889159527L;
    private final SourceData data;
    /**
     * Shared with the reporter. Templates read what is put here, and so do the checks below
     * through context.get, so each put must happen before the check that reads it.
     */
    private final VelocityContext context;
    private final PropertiesProcessTask propertiesProcessTask;

    public BuildReportTask(Reporter reporter, SourceData data, PropertiesProcessTask propertiesProcessTask) {
        super(reporter, "Build report with HW/SW parameters");
        this.data = data;
        this.propertiesProcessTask = propertiesProcessTask;
        this.context = reporter.getParentContext();
    }

    @Override
    protected void innerCompute() {
        List<String> errorMessages = new ArrayList<>();
        RawResult result = reporter.getResult();
        String benchmarkVersion;
        String benchmarkVersionDate;
        // When replaying, the version strings are read back from the raw file. Otherwise they are
        // taken from the marks and stored, so a later replay yields the same strings. convert
        // turns a missing value into "N/A".
        if (inRawFile()) {
            benchmarkVersion = convert(dataFromRawFile("benchmarkVersion"));
            benchmarkVersionDate = convert(dataFromRawFile("benchmarkVersionDate"));
        } else {
            benchmarkVersion = convert(data.getMarks().get("benchmarkVersion"));
            benchmarkVersionDate = convert(data.getMarks().get("benchmarkVersionDate"));
            dataToRawFile("benchmarkVersion", benchmarkVersion);
            dataToRawFile("benchmarkVersionDate", benchmarkVersionDate);
        }
        // One specific version date string is replaced by another before it reaches the context
        // and the result.
        if ("October 24, 2012".equals(benchmarkVersionDate)) {
            benchmarkVersionDate = "January 22, 2013";
        }
        context.put("benchmarkVersion", benchmarkVersion);
        context.put("benchmarkVersionDate", benchmarkVersionDate);
        context.put("publicationDate", convert(result.getPublicationDate()));

        reporter.getResult().setBenchmarkVersion(benchmarkVersion);
        reporter.getResult().setBenchmarkVersionDate(benchmarkVersionDate);

        // Each list is stored under a context name that ensureAllAttributes later looks up by that
        // same name, so the names here and below must match.
        context.put("sutOverallKeys", loadKeys("/test.desc"));
        context.put("hwDescKeys", loadKeys("/hw.desc"));
        context.put("hwConfDescKeys", loadKeys("/hw.conf.desc"));
        context.put("otherDescKeys", loadKeys("/other.desc"));
        context.put("osDescKeys", loadKeys("/os.desc"));
        context.put("osConfDescKeys", loadKeys("/os.conf.desc"));
        context.put("jvmDescKeys", loadKeys("/jvm.desc"));
        context.put("jvmConfDescKeys", loadKeys("/jvm.conf.desc"));

        context.put("aggregateSUT", result.getAggregateSUT());
        context.put("testInfo", result.getTestInfo());

        // The first flag pairs with the "SUT" messages (true) and the "DRIVER" messages (false).
        // The second flag pairs with hardware key lists (true) and software key lists (false). An
        // empty description is not put, so its context entry stays null and its check below is
        // skipped.
        putNonEmpty("hwDesc", result.getProductDescription(true, true, RawResult.ProductType.system));
        putNonEmpty("hwOtherDesc", result.getProductDescription(true, true, RawResult.ProductType.other));
        putNonEmpty("osDesc", result.getProductDescription(true, false, RawResult.ProductType.os));
        putNonEmpty("jvmDesc", result.getProductDescription(true, false, RawResult.ProductType.jvm));
        putNonEmpty("swOtherDesc", result.getProductDescription(true, false, RawResult.ProductType.other));

        putNonEmpty("driverHwDesc", result.getProductDescription(false, true, RawResult.ProductType.system));
        putNonEmpty("driverHwOtherDesc", result.getProductDescription(false, true, RawResult.ProductType.other));
        putNonEmpty("driverOsDesc", result.getProductDescription(false, false, RawResult.ProductType.os));
        putNonEmpty("driverJvmDesc", result.getProductDescription(false, false, RawResult.ProductType.jvm));
        putNonEmpty("driverSwOtherDesc", result.getProductDescription(false, false, RawResult.ProductType.other));

        context.put("confTopology", result.getTopology());

        // Each check reads back the context entry put above; a null entry yields no messages.
        ensureAllAttributes(errorMessages, "for Overall SUT description", "sutOverallKeys", context.get("aggregateSUT"));
        ensureAllAttributes(errorMessages, "for SUT H/W description", "hwDescKeys", context.get("hwDesc"));
        ensureAllAttributes(errorMessages, "for SUT other H/W description", "otherDescKeys", context.get("hwOtherDesc"));
        ensureAllAttributes(errorMessages, "for SUT OS description", "osDescKeys", context.get("osDesc"));
        ensureAllAttributes(errorMessages, "for SUT JVM description", "jvmDescKeys", context.get("jvmDesc"));
        ensureAllAttributes(errorMessages, "for SUT other S/W description", "otherDescKeys", context.get("swOtherDesc"));

        ensureAllAttributes(errorMessages, "for DRIVER H/W description", "hwDescKeys", context.get("driverHwDesc"));
        ensureAllAttributes(errorMessages, "for DRIVER other H/W description", "otherDescKeys", context.get("driverHwOtherDesc"));
        ensureAllAttributes(errorMessages, "for DRIVER OS description", "osDescKeys", context.get("driverOsDesc"));
        ensureAllAttributes(errorMessages, "for DRIVER JVM description", "jvmDescKeys", context.get("driverJvmDesc"));
        ensureAllAttributes(errorMessages, "for DRIVER other S/W description", "otherDescKeys", context.get("driverSwOtherDesc"));

        // The topology maps the SUT flag to hardware entries, each with a multimap from OS entries
        // to JVM entries. Every level is checked against its own configuration key list, and the
        // entry name goes into the message.
        for (Map.Entry<Boolean, CreateMap<RawResult.Entry, MultiMap<RawResult.Entry, RawResult.Entry>>> e1 :
            result.getTopology().entrySet())
        {
            String isSUT = e1.getKey() ? "SUT" : "DRIVER";
            for (Map.Entry<RawResult.Entry, MultiMap<RawResult.Entry, RawResult.Entry>> e2 :
                e1.getValue().entrySet())
            {
                ensureAllAttributes(errorMessages, "for " + isSUT + " H/W configuration of " + e2.getKey().getName(),
                    "hwConfDescKeys", e2.getKey().getAttrs());
                for (RawResult.Entry e3 : e2.getValue().keySet()) {
                    ensureAllAttributes(errorMessages, "for " + isSUT + " OS configuration of " + e3.getName(),
                        "osConfDescKeys", e3.getAttrs());
                    for (RawResult.Entry e4 : e2.getValue().get(e3))
                        ensureAllAttributes(errorMessages, "for " + isSUT + " JVM configuration of " + e4.getName(),
                            "jvmConfDescKeys", e4.getAttrs());
                }
            }
        }
        Launcher.RunCategory mode = getRuntimeRunCategory();
        context.put("mode", mode);
        verifySpecificValues(errorMessages, mode);
        // The report is touched only when at least one message was collected.
        if (errorMessages.size() > 0)
            reporter.getResult().getValidationReport().addAllErrors(errorMessages);
    }

    /**
     * An absent totalOSImages skips the check. Outside DISTRIBUTED mode the value must parse to
     * exactly 1: "2" adds the "should be 1" message and "two" adds the "should be a Number"
     * message. In DISTRIBUTED mode the && short-circuits, so the value is never parsed.
     */
    private void verifySpecificValues(List<String> errorMessages, Launcher.RunCategory mode) {
        String totalOSImages = (String) ((Map)context.get("aggregateSUT")).get("totalOSImages");
        if (totalOSImages != null) {
            try {
                if (mode != Launcher.RunCategory.DISTRIBUTED && Integer.parseInt(totalOSImages) != 1)
                    errorMessages.add("Incorrect totalOSImages value " + totalOSImages + ", should be 1 for " + mode.getText());
            } catch (NumberFormatException ex) {
                errorMessages.add("Incorrect totalOSImages value " + totalOSImages + ", should be a Number");
            }
        }
    }

    /**
     * A Map is checked directly against the key list named keysName. Any other non-null value is
     * cast to a collection of entries, and each entry's attrs are checked recursively with " of
     * <name>" appended to the prefix. A missing key list skips the map check. A missing key gives
     * a "Missed" message; a whitespace-only value gives an "Empty" message; a null value passes.
     */
    private void ensureAllAttributes(List<String> errorMessages, String errorPrefix, String keysName, Object valuesObj) {
        if (valuesObj == null)
            return;
        if (valuesObj instanceof Map) {
            Map<String, String> values = (Map<String, String>)valuesObj;
            Collection<FieldDescription> keysDesc = (Collection<FieldDescription>) context.get(keysName);
            if (keysDesc == null)
                return;
            for (FieldDescription keyDesc : keysDesc ) {
                if (values.containsKey(keyDesc.key)) {
                    String value;
                    // For a CheckedMap the value is read with getRaw instead of get.
                    if (values instanceof RawResult.CheckedMap)
                        value = ((RawResult.CheckedMap)values).getRaw(keyDesc.key);
                    else
                        value = values.get(keyDesc.key);
                    if (value != null && value.trim().isEmpty())
                        errorMessages.add("Empty Attribute value in Submission File "
                            + errorPrefix + ": empty attribute value for '" + keyDesc.key + "'");
                } else {
                    errorMessages.add("Missed Attribute in Submission File "
                        + errorPrefix + ": no attribute '" + keyDesc.key + "'");
                }
            }
        } else {
            Collection<RawResult.Entry> entries = (Collection<RawResult.Entry>)valuesObj;
            for (RawResult.Entry entry : entries)
                ensureAllAttributes(errorMessages, errorPrefix + " of " + entry.getName(), keysName, entry.getAttrs());
        }
    }

    /**
     * c must not be null, since size() is called on it.
     */
    private void putNonEmpty(String name, Collection c) {
        if (c.size() > 0)
            context.put(name, c);
    }

    /**
     * The property-derived category always wins: it is stored on the result and returned. The
     * category from the binary log name is only compared with it, and NONE means the name gave no
     * category, so nothing is compared.
     */
    private Launcher.RunCategory getRuntimeRunCategory() {
        Launcher.RunCategory modeFromProperty = join(propertiesProcessTask).getRunCategory();
        Launcher.RunCategory modeFromBinaryLogName = reporter.getCategoryFromSource();
        if (modeFromBinaryLogName != Launcher.RunCategory.NONE &&
            modeFromProperty != modeFromBinaryLogName)
        {
            reporter.getResult().getValidationReport().addError("Inconsistent run mode: Property states " +
                modeFromProperty.getText() + ", Binary Log Name states " + modeFromBinaryLogName.getText());
        }
        reporter.getResult().setCategoryName(modeFromProperty);
        return modeFromProperty;
    }

    /**
     * Lines starting with '#' are skipped; leading spaces before '#' do not count. Splitting on
     * '=' gives key and description for two parts, and key, description and anchor for three.
     * Other lines are dropped, for example "a=b=c=d" with four parts. An IOException is printed to
     * the reporter's writer and an empty list is returned.
     */
    private Collection<FieldDescription> loadKeys(String resName) {
        Collection<FieldDescription> result = new ArrayList<>();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(BuildReportTask.class.getResourceAsStream(resName)))) {
            String line;
            while ((line = br.readLine()) != null) {
                if (!line.startsWith("#")) {
                    String[] keyValue = line.split("=");
                    if (keyValue.length == 2)
                        result.add(new FieldDescription(keyValue[0].trim(), keyValue[1].trim()));
                    if (keyValue.length == 3)
                        result.add(new FieldDescription(keyValue[0].trim(), keyValue[1].trim(), keyValue[2].trim()));
                }
            }
            return result;
        } catch (IOException io) {
            io.printStackTrace(reporter.getPw());
        }
        return Collections.emptyList();
    }

    /**
     * Maps null to "N/A", so an absent mark still shows text in the report.
     */
    private static<T> String convert(T value) {
        return value == null ? "N/A" : String.valueOf(value);
    }

    /**
     * Holds one parsed resource line. The anchor is null for two-part lines, and toString shows it
     * with a leading '#' only when set.
     */
    public static class FieldDescription {
        public final String key;
        public final String description;
        public final String anchor;
        public FieldDescription(String key, String description, String anchor) {
            this.key = key;
            this.description = description;
            this.anchor = anchor;
        }
        public FieldDescription(String key, String description) {
            this(key, description, null);
        }

        public String getKey() {
            return key;
        }

        public String getDescription() {
            return description;
        }

        public String getAnchor() {
            return anchor;
        }

        @Override
        public String toString() {
            if (anchor != null)
                return "(" + key + ", " + description + ", #" + anchor + ")";
            else
                return "(" + key + ", " + description + ")";
        }
    }
}
