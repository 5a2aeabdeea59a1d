package org.dordetix.jbb.infra.txinjector.irdecider;

import java.util.List;

/**
 * Decides how to divide input rate of components in between workers
 */
public interface IRDecider {
    /**
     * Divides given input rate into batches
     */
    public List<Integer> decide(int IR);
}
