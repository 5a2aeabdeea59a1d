/*
 * Gathers the attribute keys of every StatsFrame it visits into one set, merging duplicates.
 */
package org.dordetix.jbb.reporter;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Collects the attribute names found in any frame.
 */
public class ColumnNamesVisitor implements Visitor {

    private final Set<String> names = new HashSet<>();

    @Override
    public void visit(StatsFrame frame) {
        names.addAll(frame.getProfileData().getKeys());
    }

    @Override
    public boolean shouldRun() {
        // Returns true on every call, so this visitor never opts out.
        return true;
    }

    public Collection<String> getNames() {
        // Returns the live set, in no fixed order.
        return names;
    }
}
