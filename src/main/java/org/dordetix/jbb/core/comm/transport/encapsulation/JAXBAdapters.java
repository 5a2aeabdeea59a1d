package org.dordetix.jbb.core.comm.transport.encapsulation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * JAXB adapters for field types that JAXB cannot bind by itself. Keys and
 * values are written with their XML type, so they come back with the same
 * class.
 */
public final class JAXBAdapters {

    private JAXBAdapters() {
    }

    /**
     * One key/value pair of a map.
     */
    public static class Entry {
        /**
         * Typed as Object, so JAXB writes each value with its XML type.
         */
        @XmlElement
        private Object key;

        @XmlElement
        private Object value;

        /**
         * Used only by JAXB.
         */
        private Entry() {
        }

        private Entry(Object key, Object value) {
            this.key = key;
            this.value = value;
        }
    }

    /**
     * All pairs of a map, in iteration order.
     */
    public static class Entries {
        @XmlElement(name = "entry")
        private final List<Entry> entries = new ArrayList<>();
    }

    /**
     * Binds a {@link Map}; unmarshals to a {@link HashMap}.
     */
    public static class HashMapAdapter extends XmlAdapter<Entries, Map<Object, Object>> {
        @Override
        public Entries marshal(Map<Object, Object> map) {
            Entries result = new Entries();
            // Pairs are written in the map's iteration order.
            for (Map.Entry<Object, Object> e : map.entrySet()) {
                result.entries.add(new Entry(e.getKey(), e.getValue()));
            }
            return result;
        }

        @Override
        public Map<Object, Object> unmarshal(Entries entries) {
            // Order is not kept. If a key appears twice, the later entry wins.
            Map<Object, Object> result = new HashMap<>();
            for (Entry e : entries.entries) {
                result.put(e.key, e.value);
            }
            return result;
        }
    }
}
