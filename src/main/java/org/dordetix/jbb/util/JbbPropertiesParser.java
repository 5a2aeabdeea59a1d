/*
 * Reads jbb.properties entries into per-scope JbbProperties objects and hands back, for a group or
 * an agent, a chain of those objects that falls back to the global JbbProperties instance.
 * setProperties splits each key with PropNameSplitter into an optional GroupID and/or JVMID
 * prefix, a known property name and an optional entity name. It then stores the value in a lazily
 * created object in the group, JVM or group-plus-JVM map. Scoped keys are honoured only after
 * allowSpecific has been called; before that, the getters return the global instance and
 * well-formed scoped keys are only warned about. A malformed key aborts setProperties with
 * PropertyFormatException.
 */
package org.dordetix.jbb.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.dordetix.jbb.core.Conventions;

/**
 * Entry point class for all purposes that relate to jbb.properties.
 *
 */
public class JbbPropertiesParser {
    private static final Logger logger = Logger.getLogger("org.dordetix.jbb.util");

    /**
     * A legal GroupID or JVMID is one or more ASCII letters, digits or underscores; an empty
     * string does not match.
     */
    private static final Pattern legalID = Pattern.compile("^[A-Za-z0-9_]+$");

    /**
     * Held in a volatile field so the double-checked locking in getInstance publishes a fully
     * constructed parser.
     */
    private static volatile JbbPropertiesParser INSTANCE;

    /**
     * The unsynchronised first check keeps later calls lock-free; the second check inside the lock
     * stops two threads that both saw null from creating two parsers.
     */
    public static JbbPropertiesParser getInstance() {
        if (INSTANCE == null)
            synchronized (JbbPropertiesParser.class) {
                if (INSTANCE == null)
                    INSTANCE = new JbbPropertiesParser();
            }
        return INSTANCE;
    }

    public static boolean isLegalID(String s) {
        return legalID.matcher(s).matches();
    }

    private boolean specific = false;

    /**
     * Keyed by GroupID, the separator and JVMID joined together, the same key
     * getPropertiesForAgent rebuilds from an agent name.
     */
    private Map<String, JbbProperties> agentSpecificProps = new HashMap<String, JbbProperties>();
    private Map<String, JbbProperties> jvmSpecificProps = new HashMap<String, JbbProperties>();
    private Map<String, JbbProperties> groupSpecificProps = new HashMap<String, JbbProperties>();

    private JbbPropertiesParser() {
    }

    public void allowSpecific() {
        specific = true;
    }

    @Override
    public String toString() {
        return mapToString(groupSpecificProps) + mapToString(jvmSpecificProps) + mapToString(agentSpecificProps) + JbbProperties.getInstance();
    }

    private String mapToString(Map<String, JbbProperties> map) {
        StringBuilder builder = new StringBuilder();
        // Puts ", " between entries but not before the first, so two entries give {a=..., b=...}
        // and an empty map gives {}.
        boolean first = true;
        for (Map.Entry<String, JbbProperties> e : map.entrySet()) {
            if (first) {
                first = false;
            } else {
                builder.append(", ");
            }
            builder.append(e.getKey() + "=" + e.getValue().toString(false));
        }
        return "{" + builder.toString() + "}";
    }

    /**
     * Gets JbbProperties object created with jbb.properties file values for
     * specific group and defaults for properties that didn't specified.
     *
     * @param groupID - ID of group to be owner of fetched JbbProperties object.
     * @return JbbProperties object containing properties for specified group.
     */
    public JbbProperties getPropertiesForGroup(String groupID) {
        // Without specific settings every group shares the global instance.
        if (!specific) {
            return JbbProperties.getInstance();
        }
        JbbProperties groupSpecific = groupSpecificProps.get(groupID);
        if (groupSpecific == null) {
            groupSpecific = JbbProperties.getInstance();
        } else {
            // The stored group entry is re-parented on every call, so lookups it cannot answer
            // fall through to the global instance.
            groupSpecific.setParent(JbbProperties.getInstance());
        }
        return groupSpecific;
    }

    /**
     * Gets JbbProperties object created with jbb.properties file values for
     * specific agent and defaults for properties that didn't specified.
     *
     * @param agentName agentName of agent to be owner of fetched JbbProperties object.
     * @return JbbProperties object containing properties for specified agent.
     */
    public JbbProperties getPropertiesForAgent(String agentName) {
        if (!specific) {
            return JbbProperties.getInstance();
        }
        // The agent name is split into GroupID and JVMID by Conventions, and the agent key is
        // rebuilt from them in the same form setProperties stored it.
        String groupID = Conventions.getGroupID(agentName);
        String jvmID = Conventions.getJVMID(agentName);
        JbbProperties agentSpecific = agentSpecificProps.get(groupID + Conventions.getDataSeparator() + jvmID);
        JbbProperties jvmSpecific = jvmSpecificProps.get(jvmID);
        JbbProperties groupSpecific = groupSpecificProps.get(groupID);
        // The fallback chain is built from the bottom up: group over global, then JVM over group,
        // then agent over JVM; a missing level is skipped by reusing the level below it.
        if (groupSpecific == null) {
            groupSpecific = JbbProperties.getInstance();
        } else {
            groupSpecific.setParent(JbbProperties.getInstance());
        }
        if (jvmSpecific == null) {
            jvmSpecific = groupSpecific;
        } else {
            // The JVM entry is shared by the agents of every group, so each agent gets its own copy
            // above its group; the stored entry keeps no parent.
            jvmSpecific = new JbbProperties(jvmSpecific);
            jvmSpecific.setParent(groupSpecific);
        }
        if (agentSpecific == null) {
            agentSpecific = jvmSpecific;
        } else {
            // Unlike the JVM entry, the stored agent entry is itself re-parented, since its key
            // already fixes a single group.
            agentSpecific.setParent(jvmSpecific);
        }
        return agentSpecific;
    }

    /**
     * Picks the map by which IDs are present: both IDs for an agent entry, only a GroupID for a
     * group entry, only a JVMID for a JVM entry. It creates an empty JbbProperties on first use,
     * so later keys for the same scope share one object. With neither ID, the global instance is
     * written to directly.
     */
    private JbbProperties getSpecificJbbProperties(String groupID, String jvmID) {
        if (groupID == null && jvmID == null)
            return JbbProperties.getInstance();
        Map<String, JbbProperties> map = null;
        String name = null;
        if (groupID != null && jvmID != null) {
            map = agentSpecificProps;
            name = groupID + Conventions.getDataSeparator() + jvmID;
        }
        if (groupID != null && jvmID == null) {
            map = groupSpecificProps;
            name = groupID;
        }
        if (groupID == null && jvmID != null) {
            map = jvmSpecificProps;
            name = jvmID;
        }
        JbbProperties res = map.get(name);
        if (res == null) {
            res = new JbbProperties();
            map.put(name, res);
        }
        return res;
    }

    /**
     * Assigns property values from given properties.
     *
     * @param properties Properties object with property values that has to be set.
     */
    public void setProperties(Properties properties) {
        // stringPropertyNames also includes keys from the Properties object's defaults. Processing
        // stops at the first incorrect key, leaving keys handled before it applied.
        for (String propertyName : properties.stringPropertyNames()) {
            String propertyValue = properties.getProperty(propertyName);
            PropNameSplitter splitter = new PropNameSplitter(propertyName);
            String knownPropName = splitter.getKnownName();
            if (knownPropName != null) {
                // A scoped key without allowSpecific is only warned about; an unscoped key, with
                // or without an entity name, goes on to be stored.
                if (!splitter.isCommonPropName() && !specific) {
                    logger.warning("Ignoring '" + propertyName + "=" + propertyValue + "' (Specific GroupID/JVMID settings are not supported)");
                } else {
                    // A key with both IDs must pass both checks, so a property marked GROUP can
                    // carry a GroupID but not a JVMID.
                    if (splitter.isGroupSpecific()) {
                        if (!JbbProperties.getInstance().findPropertyByName(knownPropName).isGroupSpecificAllowed()) {
                            incorrectSetting("'" + propertyName + "=" + propertyValue + "' (Specific GroupID settings are not supported)");
                        }
                    }
                    if (splitter.isJvmSpecific()) {
                        if (!JbbProperties.getInstance().findPropertyByName(knownPropName).isAgentSpecificAllowed()) {
                            incorrectSetting("'" + propertyName + "=" + propertyValue + "' (Specific JVMID settings are not supported)");
                        }
                    }

                    JbbProperties targetJbbProperties = getSpecificJbbProperties(splitter.getGroupID(), splitter.getJVMID());
                    if (splitter.getEntityName() == null) {
                        targetJbbProperties.setPropValue(knownPropName, propertyValue);
                    } else {
                        targetJbbProperties.setMultiPropValue(knownPropName, splitter.getEntityName(), propertyValue);
                    }
                }
            } else {
                // Unknown keys without specjbb. in them are skipped silently; unknown keys
                // containing it abort the whole call.
                if (propertyName.contains("specjbb.")) {
                    incorrectSetting("'" + propertyName + "=" + propertyValue + "' (Property is not supported)");
                }
            }
        }
    }

    /**
     * Parses a key of the form [<prefix><sep>]<known name>[<sep><entity>], where the prefix holds
     * a GroupID, a JVMID or both, each introduced by its Conventions prefix. getKnownName returns
     * null when the key names no known property. Each malformed part throws through
     * incorrectSetting from the constructor.
     */
    private static final class PropNameSplitter {
        private String name;
        private String groupID;
        private String jvmID;
        private String entityName;
        private Property<?> property;

        public PropNameSplitter(String propertyName) {
            propertyName = propertyName.trim();
            // The lookup receives the whole trimmed key, prefixes and entity name included.
            property = JbbProperties.findPropertyByName(propertyName);
            if (property == null) {
                // This name is not a known property name:
                // parser's owner will just print error or warning
                return;
            }
            final String SEPARATOR = Conventions.getDataSeparator();
            // Splitting on the known name gives these results. The exact name gives an empty
            // array, because String.split drops trailing empty strings. A key with only a prefix
            // gives one element. A key with an entity name gives two, the first possibly empty.
            // More than two means the name occurs repeatedly. The name is used as a regular
            // expression here.
            String[] tmpArr = propertyName.split(property.getName());
            switch (tmpArr.length) {
                case 0:
                    name = property.getName();
                    return;
                case 1:
                    // This is just property name,
                    // will be processed out of this switch
                    break;
                case 2:
                    // This is name for multi props,
                    // at least the second part should exists
                    String postfix = tmpArr[1];
                    if (postfix.startsWith(SEPARATOR)) {
                        postfix = postfix.substring(1);
                        if (postfix.length() > 0 && !postfix.contains(" ") && !postfix.contains("specjbb.")) {
                            // Valid entityName: non-empty, without spaces
                            // and without another property name inside
                            entityName = postfix;
                        } else {
                            incorrectSetting("'" + propertyName + "' (Bad entity name '" + postfix + "')");
                        }
                    } else {
                        incorrectSetting("'" + propertyName + "' (Bad entity name '" + postfix + "')");
                    }
                    break;
                default:
                    incorrectSetting("'" + propertyName + "' propertyName contains several occurrences of the <known_property_name>");
                    return;
            }
            // A prefix is examined only when it ends with the separator; for an unprefixed entity
            // key tmpArr[0] is empty and this block is skipped.
            String prefix = tmpArr[0];
            if (prefix.endsWith(SEPARATOR)) {
                prefix = prefix.substring(0, prefix.length() - 1);
                final String GROUPID_PREFIX = Conventions.getGroupIdPrefix() + SEPARATOR;
                final String JVMID_PREFIX = Conventions.getJVMIdPrefix() + SEPARATOR;
                // The GroupID form is checked first, so a key with both IDs must give the GroupID
                // before the JVMID.
                if (prefix.startsWith(GROUPID_PREFIX)) {
                    prefix = prefix.replaceFirst(GROUPID_PREFIX, "");
                    if (prefix.contains(SEPARATOR + JVMID_PREFIX)) {
                        String[] idArr = prefix.split(SEPARATOR + JVMID_PREFIX);
                        // incorrectSetting throws, so the ID checks below see at most two parts.
                        if (idArr.length > 2) {
                            incorrectSetting("'" + propertyName + "' (Bad prefix '" + prefix + "')");
                        }
                        if (isLegalID(idArr[0]) && isLegalID(idArr[1])) {
                            groupID = idArr[0];
                            jvmID = idArr[1];
                        } else {
                            incorrectSetting("'" + propertyName + "' (Bad GroupID/JVMID '" + prefix + "')");
                        }
                    } else if (isLegalID(prefix)) {
                        groupID = prefix;
                    } else {
                        incorrectSetting("'" + propertyName + "' (Bad GroupID '" + prefix + "')");
                    }
                } else if (prefix.startsWith(JVMID_PREFIX)) {
                    prefix = prefix.replaceFirst(JVMID_PREFIX, "");
                    if (isLegalID(prefix)) {
                        jvmID = prefix;
                    } else {
                        incorrectSetting("'" + propertyName + "' (Bad JVMID '" + prefix + "')");
                    }
                } else {
                    incorrectSetting("'" + propertyName + "' (Bad prefix '" + prefix + "')");
                }
            }
            // Reached only when no check above threw; getKnownName then returns the canonical
            // property name.
            name = property.getName();
        }

        public String getKnownName() {
            return name;
        }

        public String getGroupID() {
            return groupID;
        }

        public String getJVMID() {
            return jvmID;
        }

        public String getEntityName() {
            return entityName;
        }

        public boolean isCommonPropName() {
            return groupID == null && jvmID == null;
        }

        public boolean isGroupSpecific() {
            return groupID != null;
        }

        public boolean isJvmSpecific() {
            return jvmID != null;
        }

        public Property<?> getProperty() {
            return property;
        }
    }

    /**
     * Logs at SEVERE and then always throws, so callers never continue past it.
     */
    private static void incorrectSetting(String error) {
        String message = "Incorrect setting: " + error;
        logger.severe(message);
        throw new PropertyFormatException(message);
    }
}
