/*
 * For each agent, collects controller-time and agent-time series by matching attribute names with
 * regular expressions. It subtracts them and renders the difference as dot charts, both raw and
 * centered. It waits for the attribute and agent-name tasks, and does nothing if the output
 * directory cannot be created.
 */
package org.dordetix.jbb.reporter.tasks;

import java.nio.file.Paths;
import java.util.Collection;

import org.dordetix.jbb.reporter.RegexpVisitor;
import org.dordetix.jbb.reporter.Reporter;
import org.dordetix.jbb.reporter.SourceData;
import org.dordetix.jbb.reporter.Timeline;

public class TimedriftTask extends AbstractReporterTask {

    private static final long serialVersionUID = -4156051567573770430L;

    private final SourceData data;

    /**
     * Attribute names.
     */
    private Collection<String> attrNames;

    /**
     * Parse attribute names task
     */
    private final ParseAttributes parseAttrsTask;

    /**
     * Agent names. An agent is an entity which controller vs agent time is put into logs
     */
    private Collection<String> agentNames;

    /**
     * Parse agent names task
     */
    private final ParseAgentNames parseAgentNames;


    public TimedriftTask(Reporter reporter, SourceData data, ParseAttributes parseAttrsTask,
                         ParseAgentNames parseAgentNames) {
        super(reporter, "Computing time drifts");
        this.data = data;
        this.parseAttrsTask = parseAttrsTask;
        this.parseAgentNames = parseAgentNames;
    }


    @Override
    protected void innerCompute() throws Throwable {

        // Returning here happens before the joins, so a failed directory skips all parsing waits.
        if (!reporter.createResDir("images", "timeDrift")) {
            return;
        }

        this.attrNames = join(parseAttrsTask);
        this.agentNames = join(parseAgentNames);

        for (String agentName : agentNames) {
            // The agent name is inserted as regex text, so any pattern characters in it act as
            // regex syntax.
            RegexpVisitor controllerTime =
                new RegexpVisitor(attrNames, "controller(.*)" + agentName + "(.*)controllerTime");
            RegexpVisitor agentTime =
                new RegexpVisitor(attrNames, "controller(.*)" + agentName + "(.*)agentTime");
            // Both visitors are filled during a single pass over the data.
            data.runPass(controllerTime, agentTime);

            Timeline controllerData = controllerTime.getData();

            Timeline agentData = agentTime.getData();

            // Controller timeline minus agent timeline, labelled below as nanoseconds.
            Timeline substract = controllerData.substract(agentData);

            // Each agent gets its own files under timeDrift; the same difference is rendered again
            // below after centering.
            reporter.renderDots("", Paths.get("timeDrift", "timedrift-" + agentName).toString(),
                substract.setName(agentName).setValueLabel("controller vs. agent time, ns"));

            reporter.renderDots("", Paths.get("timeDrift", "timedrift-centered-" + agentName).toString(),
                substract.center().setName(agentName).setValueLabel("controller vs. of agent time (centered), ns"));
        }
    }
}
