package org.dordetix.jbb.core.threadpools;

import org.dordetix.jbb.util.JbbProperties;

/**
 * Builds the pools of the given type, as many under one multipool as the properties ask for the
 * given name.
 */
public final class ThreadPoolFactory {

    private ThreadPoolFactory() {
    }

    public static Multipool newPool(String name, ThreadPoolType type) {
        Multipool multipool = new CompositePool();
        // A count of 0 or less gives a multipool with no pools.
        int count = JbbProperties.getInstance().getWorkerPoolCountFor(name);
        for (int i = 0; i < count; i++) {
            switch (type) {
                case FORK_JOIN:
                    // false halves batches dynamically; true cuts them into fixed sub-batches.
                    multipool.addPool(new ForkJoinBatchPool(name, false));
                    break;
                case STATIC_FORK_JOIN:
                    multipool.addPool(new ForkJoinBatchPool(name, true));
                    break;
                default:
                    // The JUC kinds; JucBatchPool reads the type itself.
                    multipool.addPool(new JucBatchPool(name, type));
            }
        }
        return multipool;
    }
}
