/*
 * Waits for the attribute-name task, takes the agent part of every name shaped like
 * controller.X.Y.agentTime, publishes the list as agentNames in the parent context, and returns
 * it.
 */
package org.dordetix.jbb.reporter.tasks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dordetix.jbb.reporter.Reporter;

public class ParseAgentNames extends AbstractReporterResultTask<Collection<String>> {

    private static final long serialVersionUID = -4445803784352020988L;

    private Collection<String> attrNames;

    private final ParseAttributes parseAttrsTask;

    public ParseAgentNames(Reporter reporter, ParseAttributes parseAttrsTask) {
        super(reporter, "Parsing agent names");
        this.parseAttrsTask = parseAttrsTask;
    }


    @Override
    protected Collection<String> innerCompute() {
        attrNames = join(parseAttrsTask);

        List<String> agentNames = new ArrayList<>();


        // The lazy first group stops at the first dot after "controller.", and the greedy second
        // group takes the rest, so "controller.a.b.c.agentTime" yields "b.c". Matches are kept in
        // a List, so duplicates stay.
        Pattern p = Pattern.compile("controller\\.(.*?)\\.(.*)\\.agentTime");
        for (String attr : attrNames) {
            Matcher m = p.matcher(attr);
            if (m.matches()) {
                agentNames.add(m.group(2));
            }
        }

        reporter.getParentContext().put("agentNames", agentNames);

        return agentNames;
    }
}
