package org.dordetix.jbb.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dordetix.jbb.infra.AgentType;
import org.dordetix.jbb.infra.BackendDescription;
import org.dordetix.jbb.infra.Group;
import org.dordetix.jbb.util.JbbProperties;

/**
 * Where the business entities of a run live. Built from the group info of the current properties
 * (or, when there is none, from the configured group, backend and TxInjector counts and the
 * default entities distribution), so every JVM of the run computes the same layout.
 * <p>
 * Groups are taken in order of ID and their backends in order of JVM ID. Each group has one HQ,
 * on the first backend whose distribution holds one, else on its first backend; the SMs and SPs of
 * a backend follow its distribution. Entities are numbered across all groups, so "SM3" is the
 * first SM of the second group when the first group has two. The SMs of a group report to its HQ.
 */
public class Topology {

    private final List<String> smNames = new ArrayList<>();
    private final List<String> txiNames = new ArrayList<>();
    private final Map<String, String> hqForGroup = new HashMap<>();
    private final Map<String, List<String>> smForGroup = new HashMap<>();
    private final Map<String, List<String>> smForHQ = new HashMap<>();
    private final Map<String, String> hqForSM = new HashMap<>();
    private final Map<String, String> backendForSM = new HashMap<>();
    private final Map<String, String> hqForBackend = new HashMap<>();
    /**
     * Insertion order, so toString lists backends group by group, each in JVM ID order.
     */
    private final Map<String, List<String>> smForBackend = new LinkedHashMap<>();
    private final Map<String, List<String>> spForBackend = new HashMap<>();

    public Topology() {
        int hqCount = 0;
        int smCount = 0;
        int spCount = 0;
        for (Group group : getGroups()) {
            String groupID = group.getID();
            // A group without backends still takes an HQ number, but no backend hosts that HQ.
            String hq = Conventions.getHQName(++hqCount);
            List<String> groupSMs = new ArrayList<>();
            hqForGroup.put(groupID, hq);
            smForGroup.put(groupID, groupSMs);
            // Both maps share groupSMs, which is filled below, so the SMs added later show up
            // through either map.
            smForHQ.put(hq, groupSMs);
            // Copied so sorting leaves the group's own list untouched. IDs compare as strings, so
            // "Backend10" sorts before "Backend2".
            List<BackendDescription> backends = new ArrayList<>(group.getBackendList());
            backends.sort(Comparator.comparing(BackendDescription::getJVMID));
            String hqBackend = null;
            for (BackendDescription backend : backends) {
                String agent = Conventions.getAgentName(groupID, backend.getJVMID(), AgentType.BACKEND);
                // Only the first backend in JVM ID order whose distribution holds an HQ hosts it;
                // later ones that also hold an HQ get none.
                if (hqBackend == null && backend.getBackendEntitiesDistribution().containsHQ()) {
                    hqBackend = agent;
                }
                List<String> sms = new ArrayList<>();
                for (int c = 0; c < backend.getBackendEntitiesDistribution().getSMCount(); c++) {
                    // Numbers continue across backends and groups: two backends with 2 SMs each
                    // give SM1, SM2 and then SM3, SM4.
                    String sm = Conventions.getSMName(++smCount);
                    sms.add(sm);
                    hqForSM.put(sm, hq);
                    backendForSM.put(sm, agent);
                }
                List<String> sps = new ArrayList<>();
                for (int c = 0; c < backend.getBackendEntitiesDistribution().getSPCount(); c++) {
                    sps.add(Conventions.getSPName(++spCount));
                }
                // Every backend gets an entry in both maps, even with no entities, so toString
                // always finds its SP list.
                smForBackend.put(agent, sms);
                spForBackend.put(agent, sps);
                groupSMs.addAll(sms);
                smNames.addAll(sms);
            }
            if (hqBackend == null && !backends.isEmpty()) {
                hqBackend = Conventions.getAgentName(groupID, backends.get(0).getJVMID(), AgentType.BACKEND);
            }
            if (hqBackend != null) {
                hqForBackend.put(hqBackend, hq);
            }
            List<String> injectors = new ArrayList<>(group.getTxInjectorList());
            // Sorted as strings, like the backends, so every JVM builds the TxInjector names in
            // the same order.
            Collections.sort(injectors);
            for (String injector : injectors) {
                txiNames.add(Conventions.getAgentName(groupID, injector, AgentType.TXINJECTOR));
            }
        }
    }

    /**
     * The group info of the run sorted by ID, or the groups the properties describe if it has
     * not been set.
     */
    private static List<Group> getGroups() {
        JbbProperties props = JbbProperties.getInstance();
        // Copied so that neither adding the defaults nor sorting changes the properties' own list.
        List<Group> groups = new ArrayList<>(props.getGroupInfo());
        if (groups.isEmpty()) {
            for (int g = 1; g <= props.getNumberOfGroups(); g++) {
                // Every default group gets the same TxInjector and backend counts and the same
                // entities distribution.
                Group group = new Group("Group" + g, props.getNumberOfTxInjectorJVMs(), props.getNumberOfBackendJVMs());
                for (int t = 1; t <= group.getTINum(); t++) {
                    group.getTxInjectorList().add("TxInjector" + t);
                }
                for (int b = 1; b <= group.getBackendNum(); b++) {
                    group.getBackendList().add(new BackendDescription("Backend" + b, props.getBackendEntitiesDistribution()));
                }
                groups.add(group);
            }
        }
        // String order: with ten or more groups, "Group10" comes right after "Group1" and takes
        // HQ2.
        groups.sort(Comparator.comparing(Group::getID));
        return groups;
    }

    /**
     * All SMs, in order of their numbers.
     */
    public Collection<String> getSMnames() {
        return Collections.unmodifiableList(smNames);
    }

    /**
     * The agent names of all TxInjectors.
     */
    public Collection<String> getTXInames() {
        return Collections.unmodifiableList(txiNames);
    }

    public String getHQNameForSM(String sm) {
        return hqForSM.get(sm);
    }

    public Collection<String> getSMforGroup(String groupID) {
        return listOf(smForGroup, groupID);
    }

    public String getHQforGroup(String groupID) {
        return hqForGroup.get(groupID);
    }

    public Collection<String> getSMforHQ(String hq) {
        return listOf(smForHQ, hq);
    }

    /**
     * The HQ hosted by the backend agent, or null if it hosts none.
     */
    public String getHQforBackend(String backend) {
        return hqForBackend.get(backend);
    }

    public Collection<String> getSMforBackend(String backend) {
        return listOf(smForBackend, backend);
    }

    public Collection<String> getSPforBackend(String backend) {
        return listOf(spForBackend, backend);
    }

    /**
     * The agent name of the backend hosting the SM.
     */
    public String getBackendForSM(String sm) {
        return backendForSM.get(sm);
    }

    private static Collection<String> listOf(Map<String, List<String>> map, String key) {
        List<String> list = map.get(key);
        return list == null ? Collections.<String>emptyList() : Collections.unmodifiableList(list);
    }

    /**
     * One line per backend: its agent name and the entities it hosts.
     */
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        for (Map.Entry<String, List<String>> backend : smForBackend.entrySet()) {
            String agent = backend.getKey();
            List<String> entities = new ArrayList<>();
            if (hqForBackend.containsKey(agent)) {
                entities.add(hqForBackend.get(agent));
            }
            entities.addAll(backend.getValue());
            entities.addAll(spForBackend.get(agent));
            result.append(agent).append(": ").append(entities).append("\n");
        }
        return result.toString();
    }
}
