/*
 * A joptsimple HelpFormatter. It collects each distinct descriptor once, skips the descriptor that
 * stands for non-option arguments, and measures the longest name column. It then writes one padded
 * line per option with its description and any required or default notes.
 */
package org.dordetix.jbb.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import joptsimple.HelpFormatter;
import joptsimple.OptionDescriptor;

/**
 * Formats command-line help: one line per option (synonyms together) with its argument,
 * description, whether it is required and its default.
 */
public class OptFormatter implements HelpFormatter {

    @Override
    public String format(Map<String, ? extends OptionDescriptor> options) {
        // The map holds one entry per synonym; each descriptor is listed once.
        Set<OptionDescriptor> descriptors = new LinkedHashSet<>(options.values());
        // These two lists are filled together, so index i in names belongs to index i in
        // described.
        List<String> names = new ArrayList<>();
        List<OptionDescriptor> described = new ArrayList<>();
        // The width is the longest name, so the descriptions line up. With "-h" and "-p <port>" it
        // is 9. It stays 0 only when no option is left, and then no line is ever formatted with
        // it.
        int width = 0;
        for (OptionDescriptor d : descriptors) {
            // This descriptor stands for the bare arguments rather than an option, so it gets no
            // line.
            if (d.representsNonOptions()) {
                continue;
            }
            String name = optionNames(d);
            names.add(name);
            described.add(d);
            width = Math.max(width, name.length());
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < names.size(); i++) {
            OptionDescriptor d = described.get(i);
            // For width 9 the pattern is "  %-9s  %s": two spaces of indent, the name padded on
            // the right to 9 characters, two more spaces, then the description.
            sb.append(String.format("  %-" + width + "s  %s", names.get(i), d.description()));
            if (d.isRequired()) {
                sb.append(" [required]");
            }
            if (!d.defaultValues().isEmpty()) {
                // A single default is printed bare, as "(default: 8080)"; several are printed with
                // the list's own form, as "(default: [a, b])".
                Object def = d.defaultValues().size() == 1 ? d.defaultValues().get(0) : d.defaultValues();
                sb.append(" (default: ").append(def).append(')');
            }
            sb.append(System.lineSeparator());
        }
        return sb.toString();
    }

    /**
     * Joins all synonyms with a leading dash each, for example "-p, -port", then adds the argument
     * placeholder if there is one.
     */
    private static String optionNames(OptionDescriptor d) {
        StringBuilder sb = new StringBuilder();
        for (String option : d.options()) {
            sb.append(sb.length() == 0 ? "-" : ", -").append(option);
        }
        if (d.acceptsArguments()) {
            // An empty argument description falls back to the word "arg".
            String arg = d.argumentDescription().isEmpty() ? "arg" : d.argumentDescription();
            // A required argument is shown as "<arg>" and an optional one as "[arg]".
            sb.append(d.requiresArgument() ? " <" + arg + ">" : " [" + arg + "]");
        }
        return sb.toString();
    }
}
