package org.dordetix.jbb.core.comm;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates the interconnects of this JVM: one master, shared by every caller, and any number of
 * slaves. The master serves on the controller host and port, which the slaves reach it at.
 */
public final class InterconnectFactory {

    /**
     * Created lazily under the class lock, so concurrent callers all get the same master until
     * shutdownAll clears it.
     */
    private static Interconnect master;
    private static final List<Interconnect> slaves = new ArrayList<>();

    private InterconnectFactory() {
    }

    public static synchronized Interconnect getMaster() {
        if (master == null) {
            master = new Interconnect("IC-master", true);
        }
        return master;
    }

    /**
     * Creates a new slave on every call.
     */
    public static synchronized Interconnect getSlave() {
        // Names are numbered by the list size, so numbering restarts at IC-slave0 after
        // shutdownAll clears the list.
        Interconnect slave = new Interconnect("IC-slave" + slaves.size(), false);
        slaves.add(slave);
        return slave;
    }

    /**
     * Shuts the master and every slave down; the next getMaster creates a new master.
     */
    public static synchronized void shutdownAll() {
        if (master != null) {
            master.shutdown();
            master = null;
        }
        for (Interconnect slave : slaves) {
            slave.shutdown();
        }
        slaves.clear();
    }
}
