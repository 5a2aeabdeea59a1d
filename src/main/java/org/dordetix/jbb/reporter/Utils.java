package org.dordetix.jbb.reporter;

import org.dordetix.jbb.core.Conventions;

/**
 * Helper the report templates reach as $Utils: the run result being filled (descriptions,
 * validation verdict, compliance texts) and the report settings that decide which pages exist.
 */
public class Utils {

    private final Reporter reporter;

    public Utils(Reporter reporter) {
        this.reporter = reporter;
    }

    public RawResult getResult() {
        return reporter.getResult();
    }

    /**
     * Pages above level 0 are linked only when this level renders them.
     */
    public int getLevel() {
        return reporter.getLevel();
    }

    /**
     * Publication reports carry no stylesheet of their own.
     */
    public boolean isPublication() {
        return reporter.isPublication();
    }

    /**
     * HQ, SM and SP executors get a page of their own from RenderSpecificTask.
     */
    public boolean hasExecutorPage(String executor) {
        // An executor name matching none of the three has no page, so nothing should link to one.
        return Conventions.isHQ(executor) || Conventions.isSM(executor) || Conventions.isSP(executor);
    }
}
