/*
 * Turns per-agent property snapshots from the source data into report tables of default and
 * running values, and pulls out run settings: request mix, run category, group count and
 * time-server settings. The snapshots arrive as an iterable whose first map holds defaults and
 * whose second holds the initial run values, each keyed by agent name. Each derived value goes to
 * putToContextAndRawFile, problems go to addError, and the settings are returned as a Result. When
 * restoreFromRawData succeeds, the stored result is returned instead and nothing is recomputed.
 */
package org.dordetix.jbb.reporter.tasks;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.apache.velocity.VelocityContext;
import org.dordetix.jbb.Launcher;
import org.dordetix.jbb.infra.txinjector.BusinessRequestName;
import org.dordetix.jbb.reporter.Reporter;
import org.dordetix.jbb.reporter.SourceData;
import org.dordetix.jbb.util.JbbProperties;
import org.dordetix.jbb.util.Property;

public class PropertiesProcessTask extends AbstractReporterResultTask<PropertiesProcessTask.Result> {
    private static final long serialVersionUID = 8162474559631369173L;
    private final VelocityContext parentContext;
    private final SourceData data;

    public PropertiesProcessTask(Reporter reporter, SourceData data) {
        super(reporter, "Printing JbbProperties");
        this.parentContext = reporter.getParentContext();
        this.data = data;
    }

    @Override
    protected Result innerCompute() {

        // printDefaults is put into the context before the raw-data check, so it is set even when
        // a stored result is reused.
        boolean printDefaults = reporter.isPrintDefaultPropsEnabled();
        parentContext.put("printDefaults", printDefaults);

        // When restoreFromRawData returns true, none of the work below runs and the result comes
        // from resultFromRawData.
        if (restoreFromRawData())
            return resultFromRawData();

        // Holds one message for each agent whose properties report that kit validation was
        // skipped; the messages are later joined with <br/> for the report.
        List<String> kitValidationErrors = new ArrayList<>();

        // Maps agent name to property name to the running value as a string; TreeMaps keep both
        // levels sorted by name.
        SortedMap<String, SortedMap<String, String>> values = new TreeMap<>();
        SortedMap<String, String> defaults = new TreeMap<>();

        // Ordered by the keys' natural order, since it is a TreeMap.
        Map<BusinessRequestName, Integer> requestMix = new TreeMap<>();
        // These starting values are what gets reported and returned when no second snapshot
        // exists.
        Launcher.RunCategory runCategory = Launcher.RunCategory.NONE;
        int groupCount = 0;
        boolean useTimeServer = false;
        int timeCheckInterval = 0;
        int timeOffsetMax = 0;

        boolean propertyValuesExist = false;
        Iterable<Map<String, JbbProperties>> propertiesData = data.getProperties();
        if (propertiesData != null) {
            Iterator<Map<String, JbbProperties>> propertiesIterator = propertiesData.iterator();
            // An empty iterable, or one holding only the defaults, leaves every value at its
            // starting value, since everything below needs the second element.
            if (propertiesIterator.hasNext()) {
                // First element of iterator contains default values
                // of the properties
                Map<String, JbbProperties> defaultPropsMap = propertiesIterator.next();

                // Second element of iterator contains actual values of the properties
                if (propertiesIterator.hasNext()) {
                    // From here on, a Controller entry must exist in the initial map and in the
                    // defaults map, because its values are read without a null check.
                    propertyValuesExist = true;

                    // Initial run parameters are preserved here
                    Map<String, JbbProperties> initialPropsMap = propertiesIterator.next();

                    // Flatten all property values by property descriptor's name
                    // for each agent
                    // Replace null final parameter values with defaults
                    Set<Property<?>> propsToReport = new HashSet<>();
                    // With printDefaults, every defined property is reported; otherwise only the
                    // union of properties set on any agent is, e.g. agent A setting p1 and agent B
                    // setting p2 gives {p1, p2}.
                    if (printDefaults) {
                        // Populate properties to report with all defined properties
                        propsToReport.addAll(JbbProperties.getPropDefs().values());
                    } else {
                        // Populate properties to report with properties used in the run
                        for (JbbProperties properties : initialPropsMap.values())
                            propsToReport.addAll(properties.getPropValues().keySet());
                    }

                    // Default values are reported from the Controller only
                    Map<Property<?>, Object> defaultProperties = defaultPropsMap.get("Controller").getPropValues();

                    // Report default values for all properties
                    for (Property<?> prop : propsToReport) {
                        // Read-only properties never appear in the defaults table; the same filter
                        // applies to each agent's table below.
                        if (!prop.isReadOnly()) {
                            // A property absent from the Controller defaults becomes the string
                            // "null" through String.valueOf.
                            defaults.put(prop.getName(), getStringValue(prop, defaultProperties.get(prop)));
                        }
                    }

                    // Reported running property values of each agent
                    for (Map.Entry<String, JbbProperties> entry : initialPropsMap.entrySet()) {
                        // This check runs before the duplicate skip, so an agent identical to the
                        // Controller still adds a kit validation message.
                        if(entry.getValue().isKitValidationSkipped())
                            kitValidationErrors.add("Kit validation skipped for " + entry.getKey());
                        // An agent whose properties equal the Controller's gets no column of its
                        // own, while the Controller itself is always kept.
                        if (!"Controller".equals(entry.getKey()) && initialPropsMap.get("Controller").equals(entry.getValue())) {
                            // Skip an agent if its properties are the same as Controller's
                            continue;
                        }
                        SortedMap<String, String> agentStringValues = new TreeMap<>();

                        // Agents may have different default values
                        Map<Property<?>, Object> agentProperties = entry.getValue().getPropValues();
                        // Each agent's fallbacks come from its own entry in the defaults snapshot,
                        // so that snapshot must hold every agent name found in the initial one.
                        Map<Property<?>, Object> agentDefaults = defaultPropsMap.get(entry.getKey()).getPropValues();
                        for (Property<?> prop : propsToReport) {
                            // Make a list of property values for the agent
                            // Skip read-only properties
                            if (prop.isReadOnly())
                                continue;
                            String name = prop.getName();

                            // An unset property falls back to this agent's default, not the
                            // Controller's, e.g. p unset on agent A with A's default 5 gives "5".
                            String agentDefaultValueString = getStringValue(prop, agentDefaults.get(prop));
                            Object runValue = agentProperties.get(prop);
                            String runValueString;
                            // Use default value if property is absent
                            if (runValue != null) {
                                runValueString = getStringValue(prop, runValue);
                            } else {
                                runValueString = agentDefaultValueString;
                            }
                            agentStringValues.put(name, runValueString);
                        }

                        values.put(entry.getKey(), agentStringValues);
                    }

                    putToContextAndRawFile("propertyValues", values);
                    putToContextAndRawFile("propertyDefaultValues", defaults);
                    // Stored as a string, like propertyValuesExist below.
                    putToContextAndRawFile("autoSeed", Boolean.toString(initialPropsMap.get("Controller").isAutoSeed()));

                    // extract variable for later use in report and to validate run mix
                    runCategory = initialPropsMap.get("Controller").getRunCategory();
                    groupCount = initialPropsMap.get("Controller").getNumberOfGroups();
                    // The time server is reported as used only for non-distributed run categories;
                    // a distributed run shows false whatever the Controller holds.
                    useTimeServer = !runCategory.isDistributed() && initialPropsMap.get("Controller").useTimeServer();
                    timeCheckInterval = initialPropsMap.get("Controller").getTimeCheckInterval();
                    timeOffsetMax = initialPropsMap.get("Controller").getTimeOffsetMax();

                    Map<Property<?>, Object> controllerProperties = initialPropsMap.get("Controller").getPropValues();
                    // Request weights come from the Controller only; a request with no property
                    // name, or whose name matches no defined property, is left out of the mix.
                    for (BusinessRequestName request : BusinessRequestName.values()) {
                        String requestPropName = request.getPropName();
                        if (requestPropName != null) {
                            Property prop = JbbProperties.findPropertyByName(requestPropName);
                            if (prop != null) {
                                // Use default value if property is absent
                                Object requestWeight;
                                // containsKey rather than a null check: a key present with a null
                                // value gives null here, so that request is skipped and its
                                // default is not used.
                                if (controllerProperties.containsKey(prop)) {
                                    requestWeight = controllerProperties.get(prop);
                                } else {
                                    requestWeight = defaultProperties.get(prop);
                                }

                                if (requestWeight != null) {
                                    // The cast relies on weight properties holding Integer values.
                                    requestMix.put(request, (Integer)requestWeight);
                                }
                            }
                        }
                    }
                }
            }
        }

        // Written even when no run values exist, so the report can tell that case apart.
        putToContextAndRawFile("propertyValuesExist", Boolean.toString(propertyValuesExist));

        if(kitValidationErrors.size() > 0){
            addError("Kit Validation has been skipped");
            putToContextAndRawFile("kitValidation", StringUtils.join(kitValidationErrors, "<br/>"));
        }

        // Also reached with NONE when no run values exist, so the compliance of NONE decides
        // whether an error is added then.
        if (!runCategory.isCompliant()) {
            addError("Run mode " + runCategory + " is not compliant");
            putToContextAndRawFile("runCategoryValidation", "Run mode " + runCategory + " is not compliant");
        }
        putToContextAndRawFile("groupCount", groupCount);
        putToContextAndRawFile("useTimeServer", useTimeServer);
        putToContextAndRawFile("timeCheckInterval", timeCheckInterval);
        putToContextAndRawFile("timeOffsetMax", timeOffsetMax);
        // The group count also goes into the reporter's shared result, besides the context.
        reporter.getResult().setGroupCount(groupCount);

        // The Result is handed to resultToRawData, and whatever that returns becomes the task's
        // result, pairing with resultFromRawData above.
        return resultToRawData(new Result(requestMix, runCategory, groupCount, useTimeServer, timeCheckInterval, timeOffsetMax));
    }

    /**
     * Convert property value to string
     *
     * @param prop  description of the property
     * @param propValue value to convert to string
     * @return string representation of the property value
     */
    @SuppressWarnings("unchecked")
    private static String getStringValue(Property<?> prop, Object propValue) {
        // A multi-valued property whose map holds only the key "" is shown as that single value,
        // e.g. {"" -> 4} gives "4"; any other map, such as {"" -> 4, "x" -> 2}, is shown through
        // the map's own toString.
        if (prop.isMultiProp()) {
            Map<String, Object> propValueMap = (Map<String, Object>) propValue;
            if (propValueMap.containsKey("") && propValueMap.size() == 1) {
                return String.valueOf(propValueMap.get(""));
            }
        }
        return String.valueOf(propValue);
    }

    /**
     * Carries the run settings extracted by the task; the request mix map is kept as the reference
     * passed in, not copied.
     */
    public static class Result implements Serializable {
        private static final long serialVersionUID = -4531793444708484639L;

        private final Map<BusinessRequestName, Integer> requestMix;
        private final Launcher.RunCategory runCategory;
        private final int groupCount;
        private final boolean useTimeServer;
        private int timeCheckInterval;
        private int timeOffsetMax;

        public Result(Map<BusinessRequestName, Integer> requestMix, Launcher.RunCategory runCategory, int groupCount,
                      boolean useTimeServer, int timeCheckInterval, int timeOffsetMax) {
            this.requestMix = requestMix;
            this.runCategory = runCategory;
            this.groupCount = groupCount;
            this.useTimeServer = useTimeServer;
            this.timeCheckInterval = timeCheckInterval;
            this.timeOffsetMax = timeOffsetMax;
        }

        public Map<BusinessRequestName, Integer> getRequestMix() {
            return requestMix;
        }

        public Launcher.RunCategory getRunCategory() {
            return runCategory;
        }

        public int getGroupCount() {
            return groupCount;
        }

        public boolean useTimeServer() {
            return useTimeServer;
        }

        public int getTimeCheckInterval() {
            return timeCheckInterval;
        }

        public int getTimeOffsetMax() {
            return timeOffsetMax;
        }
    }
}
