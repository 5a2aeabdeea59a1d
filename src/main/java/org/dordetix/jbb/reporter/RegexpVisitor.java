package org.dordetix.jbb.reporter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Builds a timeline from the attributes whose names fully match a regular expression: each frame
 * holding one of them adds a point with the sum of their values at the frame time.
 */
public class RegexpVisitor implements Visitor {

    private final List<String> keys = new ArrayList<>();
    private final Aggregator aggregator = new SumAggregator();
    private final Timeline data = new Timeline();

    public RegexpVisitor(Collection<String> attrNames, String regex) {
        // Keys are chosen once from the names known at construction, so an attribute first seen
        // later is never summed.
        final Pattern pattern = Pattern.compile(regex);
        for (String name : attrNames) {
            // matches() requires the whole name to match, so "tx" does not pick up "txCount".
            if (pattern.matcher(name).matches()) {
                keys.add(name);
            }
        }
    }

    @Override
    public void visit(StatsFrame frame) {
        final List<Double> values = new ArrayList<>();
        for (String key : keys) {
            final Double value = toDouble(frame.getProfileData().attr(key));
            if (value != null) {
                values.add(value);
            }
        }
        // A frame with none of the keys, or only non-numeric values, adds no point at all rather
        // than a zero.
        if (!values.isEmpty()) {
            data.add(new DataPoint(frame.getTime(), aggregator.aggregate(values)));
        }
    }

    /**
     * @return the value as a double, or null to skip it
     */
    protected Double toDouble(Object value) {
        return value instanceof Number ? ((Number) value).doubleValue() : null;
    }

    @Override
    public boolean shouldRun() {
        // With no matching names there is nothing to plot, so this visitor can be skipped.
        return !keys.isEmpty();
    }

    public Timeline getData() {
        return data;
    }
}
