package org.dordetix.jbb.core.executor;

import java.util.Collection;

import org.dordetix.jbb.core.comm.ConnectionClient;

/**
 * Helpers for setting up routers.
 */
public final class RouterUtil {

    private RouterUtil() {
    }

    /**
     * Returns the names of the clients, in iteration order.
     */
    public static String[] getNamesArray(Collection<? extends ConnectionClient> clients) {
        String[] names = new String[clients.size()];
        int i = 0;
        // The array is sized before the loop, so the collection must not change size while this
        // runs.
        for (ConnectionClient client : clients) {
            names[i++] = client.getName();
        }
        return names;
    }
}
