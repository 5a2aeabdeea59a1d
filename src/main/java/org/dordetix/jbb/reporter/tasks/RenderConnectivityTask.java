/*
 * Renders connectivity charts for each interconnect name found among the parsed attribute names,
 * and publishes name maps for the report template. Names come from regex matches over the
 * attributes joined from ParseAttributes. For each name, RegexpVisitors collect timelines in a
 * data pass, and the timelines are combined into stacked areas of busy, free and capacity. Three
 * kinds of chart are drawn: client threads, each client connection pool and each server thread
 * pool. The four maps are placed in the Velocity context empty and filled by reference as the loop
 * runs.
 */
package org.dordetix.jbb.reporter.tasks;

import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.velocity.VelocityContext;
import org.dordetix.jbb.reporter.RegexpVisitor;
import org.dordetix.jbb.reporter.Reporter;
import org.dordetix.jbb.reporter.SourceData;
import org.dordetix.jbb.reporter.Timeline;

public class RenderConnectivityTask extends AbstractReporterTask
{
  private static final long serialVersionUID = -1372883136778420053L;

  private final SourceData data;

  /**
   * Attribute names, set from the parse task at the start of innerCompute; extract reads them, so
   * it must not run earlier.
   */
  private Collection<String> attrs;

  private final ParseAttributes parseAttrsTask;

  private final VelocityContext report;

  public RenderConnectivityTask(Reporter reporter, SourceData data, ParseAttributes parseAttrsTask, VelocityContext report)
  {
    super(reporter, "Connectivity statistics");
    this.data = data;
    this.parseAttrsTask = parseAttrsTask;
    this.report = report;
  }

  @Override
  protected void innerCompute()
  {
    // When the image directory cannot be created the task returns before touching the report
    // context, so none of the keys below are set.
    if (!reporter.createResDir("images", "conn")) return;
    attrs = join(parseAttrsTask);
    // Group 1 of the greedy pattern is everything before the last ".connectivity" in a name, so
    // all attributes of one interconnect share a name.
    Set<String> icNames = extract("(.*)\\.connectivity(.*)", 1);
    report.put("icNames", icNames);

    Map<String, Collection<String> > clientPools = new HashMap<>();
    Map<String, Collection<String> > serverPools = new HashMap<>();
    Map<String, String> clientPoolsFileName = new HashMap<>();
    Map<String, String> serverPoolsFileName = new HashMap<>();
    report.put("icNamesToClientPools", clientPools);
    report.put("icNamesToServerPools", serverPools);
    report.put("icNamesToClientPoolsFileName", clientPoolsFileName);
    report.put("icNamesToServerPoolsFileName", serverPoolsFileName);

    for (String icName : icNames)
    {
      RegexpVisitor thrAlive = new RegexpVisitor(attrs, icName + ".connectivity.client.threads.alive");
      RegexpVisitor thrBusy = new RegexpVisitor(attrs, icName + ".connectivity.client.threads.busy");
      RegexpVisitor thrMax = new RegexpVisitor(attrs, icName + ".connectivity.client.threads.max");

      // All three visitors are handed to one runPass call; their timelines are read only after it
      // returns.
      data.runPass(thrAlive, thrBusy, thrMax);

      Timeline dataBusy = thrBusy.getData();
      // Stacked, busy plus free equals alive, and capacity adds max minus alive, so the total
      // height is the thread maximum.
      Timeline dataFree = thrAlive.getData().substract(dataBusy);
      Timeline dataAvailable = thrMax.getData().substract(thrAlive.getData());

      reporter.renderStackedArea("", Paths.get("conn", icName + "-clientThreads").toString(),
          dataBusy.setName("busy").setValueLabel("# threads"),
          dataFree.setName("free").setValueLabel("# threads"),
          dataAvailable.setName("capacity").setValueLabel("# threads"));

      Set<String> connPoolNames = extract(icName + "\\.connectivity.client.connections.\\{(.*)\\}.capacity", 1);

      for (String clientPoolName : connPoolNames)
      {
        RegexpVisitor capacity = new RegexpVisitor(attrs, icName + "\\.connectivity.client.connections.\\{" + clientPoolName + "\\}.capacity");
        RegexpVisitor busy = new RegexpVisitor(attrs, icName + "\\.connectivity.client.connections.\\{" + clientPoolName + "\\}.busy");

        data.runPass(capacity, busy);

        Timeline dataBusy1 = busy.getData();
        // "created" is the running peak of busy minus current busy, and the rest up to capacity is
        // what was never opened. Example: busy 3, peak so far 5, capacity 10 stack as 3, 2 and 5.
        Timeline dataMaxBusy = busy.getData().runningMax().substract(dataBusy1);
        Timeline dataFree1 = capacity.getData().substract(busy.getData().runningMax());

        // The raw pool name stays the map key for the template, while the colon-free form is used
        // in the image path.
        String clientPoolFileName = purgeForbidden(clientPoolName);
        clientPoolsFileName.put(clientPoolName, clientPoolFileName);

        reporter.renderStackedArea("", Paths.get("conn", icName + "-clientConnections-" + clientPoolFileName).toString(),
            dataBusy1.setName("busy").setValueLabel("# connections"),
            dataMaxBusy.setName("created").setValueLabel("# connections"),
            dataFree1.setName("capacity").setValueLabel("# connections"));
      }
      // Stored after the pool loop, though the map is already in the context and the template sees
      // it by reference.
      clientPools.put(icName, connPoolNames);

      // Server names are taken from any threads.* attribute; each is then queried for max, alive
      // and busy.
      Set<String> serverNames = extract(icName + "\\.connectivity.server.\\{(.*)\\}.threads.(.*)", 1);

      for (String sName : serverNames)
      {
        RegexpVisitor thrMax1 = new RegexpVisitor(attrs, icName + "\\.connectivity.server.\\{" + sName + "\\}.threads.max");
        RegexpVisitor thrAlive1 = new RegexpVisitor(attrs, icName + "\\.connectivity.server.\\{" + sName + "\\}.threads.alive");
        RegexpVisitor thrBusy1 = new RegexpVisitor(attrs, icName + "\\.connectivity.server.\\{" + sName + "\\}.threads.busy");

        data.runPass(thrMax1, thrAlive1, thrBusy1);

        Timeline dataBusy1 = thrBusy1.getData();
        Timeline dataFree1 = thrAlive1.getData().substract(dataBusy1);
        Timeline dataAvailable1 = thrMax1.getData().substract(thrAlive1.getData());

        String serverPoolFileName = purgeForbidden(sName);
        serverPoolsFileName.put(sName, serverPoolFileName);

        reporter.renderStackedArea("", Paths.get("conn", icName + "-serverThreads-" + serverPoolFileName).toString(),
                dataBusy1.setName("busy").setValueLabel("# threads"),
                dataFree1.setName("free").setValueLabel("# threads"),
                dataAvailable1.setName("capacity").setValueLabel("# threads"));
      }
      serverPools.put(icName, serverNames);
    }
  }

  /**
   * Removes every colon so a name such as "host:8080" can be part of a file name ("host8080").
   */
  private static String purgeForbidden(String str)
  {
    return str.replaceAll(":", "");
  }

  /**
   * Collects the chosen group of every attribute name that fully matches the regex; the TreeSet
   * drops duplicates and keeps results sorted, and no match gives an empty set.
   */
  private Set<String> extract(String regexp, int group)
  {
    SortedSet<String> result = new TreeSet<>();
    Pattern pattern = Pattern.compile(regexp);
    for (String name : attrs)
    {
      Matcher matcher = pattern.matcher(name);
      if (matcher.matches())
      {
        String exName = matcher.group(group);
        result.add(exName);
      }
    }
    return result;
  }
}
