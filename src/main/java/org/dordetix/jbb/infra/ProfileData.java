package org.dordetix.jbb.infra;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.dordetix.jbb.core.Conventions;
import org.dordetix.jbb.core.probe.Probe;

/**
 * Profiling data.
 */
public class ProfileData implements Serializable {
    /**
     * Serial version UID.
     */
    public static final long serialVersionUID = 2;

    /** Map of key/value pairs containing probe data. */
    private final SortedMap<String, Object> pairs = new TreeMap<>();

    public ProfileData() {
    }

    /**
     * Constructs a new profile using probe.
     * @param probe  Probe containing profile data
     */
    public ProfileData(final Probe probe) {
        this();
        // Copies the probe's current key/value pairs; later probe changes are not reflected.
        pairs.putAll(probe.get());
    }

    /**
     * Returns if this profile has any values.
     * @return  Returns if this profile has any values.
     */
    public boolean isEmpty() {
        return pairs.isEmpty();
    }

    /**
     * Puts a key/value pair into this profile.
     * @param key    Key whose mapping is to be added
     * @param value  Value to be associated with the key
     */
    public void put(String key, Object value) {
        pairs.put(key, value);
    }

    /**
     * Returns a collection of the keys in this profile.
     * @return  Returns a collection of the keys in this profile.
     */
    public Collection<String> getKeys() {
        return pairs.keySet();
    }

    /**
     * Returns a profiling data attribute.
     * @param key  Unique key to map to an attribute value.
     * @return     Returns a profiling data attribute.
     */
    public Object attr(String key) {
        return pairs.get(key);
    }

    /**
     * Returns a map of the key/value pairs in this profile.
     * @return   Returns a map of the key/value pairs in this profile.
     */
    public Map<String, Object> getPairs() {
        // Read-only view backed by the live map, so later puts show through it.
        return Collections.unmodifiableMap(pairs);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        for (Map.Entry<String, Object> entry : pairs.entrySet()) {
            builder.append(entry.getKey()).append(" = ").append(entry.getValue()).append("\n");
        }

        return builder.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ProfileData profileData = (ProfileData) o;

        // pairs is final and never null, so this reduces to map equality.
        if (pairs != null ? !pairs.equals(profileData.pairs) : profileData.pairs != null) return false;
        return true;
    }

    @Override
    public int hashCode() {
        return Objects.hash(pairs);
    }

    /**
     * Merges this profile with another profile using the give prefix.
     * @param prefix   Prefix for all keys in the other profile.
     * @param that     Other profile.
     */
    public void merge(String prefix, ProfileData that) {
        // Keys become prefix, separator, original key; an existing key with the same name is
        // overwritten.
        for (Map.Entry<String, Object> entry : that.getPairs().entrySet()) {
            put(prefix + Conventions.getDataSeparator() + entry.getKey(), entry.getValue());
        }
    }

    /**
     * Interns all data attribute keys
     */
    public void internAll() {
        // Copy first, then clear and refill, so the map is not changed while it is being iterated.
        SortedMap<String, Object> newMap = new TreeMap<>(pairs);
        pairs.clear();

        for (Map.Entry<String, Object> entry : newMap.entrySet()) {
            pairs.put(entry.getKey().intern(), entry.getValue());
        }
    }

    /**
     * Keeps only controller and agent time entries and drops every other key.
     */
    public void cleanForSubmission(){
        SortedMap<String, Object> newMap = new TreeMap<>(pairs);
        pairs.clear();
        // In regex "." matches any character, so the separator in these patterns is not matched
        // literally except where escaped.
        Pattern ctPattern = Pattern.compile("controller(.*)controllerTime");
        Pattern atPattern = Pattern.compile("controller\\.(.*?)\\.(.*)\\.agentTime");
        Pattern ct2Pattern = Pattern.compile("controller" + Conventions.getDataSeparator() + "time");
        for (Map.Entry<String, Object> entry : newMap.entrySet()) {
            if (ctPattern.matcher(entry.getKey()).matches() || atPattern.matcher(entry.getKey()).matches() ||
                    ct2Pattern.matcher(entry.getKey()).matches()){
                pairs.put(entry.getKey().intern(), entry.getValue());
            }
        }
    }
}
