package org.dordetix.jbb.core;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

import org.dordetix.jbb.Launcher;
import org.dordetix.jbb.infra.AgentType;

/**
 * Naming rules shared by every JVM of a run. Agents are named
 * "&lt;groupID&gt;.&lt;type&gt;.&lt;jvmID&gt;" (for example "Group1.Backend.JVM1"); helper agents
 * append a suffix to the name of the agent they serve, so group and JVM ID can still be read from
 * their names. Business entities are named "HQ&lt;n&gt;", "SM&lt;n&gt;" and "SP&lt;n&gt;".
 */
public final class Conventions {

    /**
     * Group and JVM IDs must not contain this separator, or getGroupID and getJVMID read the wrong
     * segment.
     */
    private static final String SEPARATOR = ".";
    private static final String HQ = "HQ";
    private static final String SM = "SM";
    private static final String SP = "SP";
    private static final Pattern HQ_NAME = Pattern.compile(HQ + "\\d+");
    private static final Pattern SM_NAME = Pattern.compile(SM + "\\d+");
    private static final Pattern SP_NAME = Pattern.compile(SP + "\\d+");

    private Conventions() {
    }

    /**
     * Joins the parts of agent names and of statistics keys.
     */
    public static String getDataSeparator() {
        return SEPARATOR;
    }

    /**
     * Leads a group-specific property name: "GroupID.&lt;groupID&gt;.&lt;property&gt;".
     */
    public static String getGroupIdPrefix() {
        return "GroupID";
    }

    /**
     * Leads a JVM-specific property name: "JVMID.&lt;jvmID&gt;.&lt;property&gt;".
     */
    public static String getJVMIdPrefix() {
        return "JVMID";
    }

    public static String getAgentName(String groupID, String jvmID, AgentType type) {
        // Every agent type other than TXINJECTOR is named Backend.
        String typeName = type == AgentType.TXINJECTOR ? "TxInjector" : "Backend";
        return groupID + SEPARATOR + typeName + SEPARATOR + jvmID;
    }

    /**
     * The group ID in the name of an agent or of one of its helpers.
     */
    public static String getGroupID(String agentName) {
        return segment(agentName, 0);
    }

    /**
     * The JVM ID in the name of an agent or of one of its helpers, null if the name has none.
     */
    public static String getJVMID(String agentName) {
        return segment(agentName, 2);
    }

    private static String segment(String name, int index) {
        // Quoted because "." is a regex metacharacter; unquoted, every character would be a split
        // point and the array would be empty. For "Group1.Backend.JVM1.Validation", index 2 is
        // still "JVM1"; for "Controller" it is null.
        String[] parts = name.split(Pattern.quote(SEPARATOR));
        return index < parts.length ? parts[index] : null;
    }

    public static String getControllerLabel() {
        return "Controller";
    }

    public static String getTimeServerName() {
        return "TimeServer";
    }

    /**
     * The name of the agent that answers validation requests for {@code agentName}.
     */
    public static String getValidationAgentName(String agentName) {
        return agentName + SEPARATOR + "Validation";
    }

    /**
     * The name of the agent that transfers the log files of {@code agentName}.
     */
    public static String getTransferLogsAgentName(String agentName) {
        return agentName + SEPARATOR + "TransferLogs";
    }

    public static String getTierName(int tier) {
        return "Tier" + tier;
    }

    /**
     * The run data file name up to its sequence number: "&lt;benchmark&gt;-&lt;category&gt;-&lt;yyyyMMdd&gt;",
     * where &lt;benchmark&gt; is the lower-cased benchmark name that leads the category texts.
     */
    public static String getRunDataFileNameTemplate(Launcher.RunCategory category) {
        // Takes the text before the first "-" of the composite category's text. The date is
        // today's, in the default time zone.
        String benchmark = Launcher.RunCategory.COMPOSITE.getText().split("-")[0].toLowerCase();
        return benchmark + "-" + category.getShortName() + "-" + new SimpleDateFormat("yyyyMMdd").format(new Date());
    }

    /**
     * Package-private, so only the core package creates entity names.
     */
    static String getHQName(int number) {
        return HQ + number;
    }

    static String getSMName(int number) {
        return SM + number;
    }

    static String getSPName(int number) {
        return SP + number;
    }

    public static boolean isHQ(String name) {
        // matches() requires the whole name, so "HQ", "HQ1.x" and "hq1" are rejected while "HQ007"
        // is accepted.
        return HQ_NAME.matcher(name).matches();
    }

    public static boolean isSM(String name) {
        return SM_NAME.matcher(name).matches();
    }

    public static boolean isSP(String name) {
        return SP_NAME.matcher(name).matches();
    }
}
