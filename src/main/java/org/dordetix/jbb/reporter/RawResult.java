/*
 * Reads a key=value result file and rewrites it. Every physical line is kept in order for later
 * output, and each key is mapped to its joined, trimmed value for lookups. From those values the
 * constructor builds product descriptions keyed by SUT/driver, hardware/software and product type,
 * then a topology of hardware, OS image and JVM entries that link back to those descriptions, so
 * descriptions must be built first. It also builds test info, a validation report and a base64
 * serialized data object. Setters only record overrides, and store writes the original lines back
 * with overrides and freshly serialized data substituted.
 */
package org.dordetix.jbb.reporter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Serializable;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.glassfish.grizzly.http.util.Base64Utils;
import org.dordetix.jbb.Launcher;
import org.dordetix.jbb.core.collections.CollectionUtils;
import org.dordetix.jbb.core.collections.ConcurrentCreateHashMap;
import org.dordetix.jbb.core.collections.CreateHashMap;
import org.dordetix.jbb.core.collections.CreateMap;
import org.dordetix.jbb.core.collections.HashMultiMap;
import org.dordetix.jbb.core.collections.MultiMap;
import org.dordetix.jbb.core.collections.Pair;
import org.dordetix.jbb.core.collections.UnaryFunction;
import org.dordetix.jbb.core.comm.transport.BinaryData;
import org.dordetix.jbb.core.comm.transport.Data;
import org.dordetix.jbb.core.comm.transport.TransportFactory;
import org.dordetix.jbb.core.comm.transport.TransportType;
import org.dordetix.jbb.util.InstanceFactory;

/**
 * Holds both the raw line list, which store needs to reproduce the file, and the parsed views
 * derived from it once in the constructor; later setters change only the output of store, not the
 * parsed views or getters.
 */
public class RawResult {

	private final static String NAME_COMPLIANCE="jbb2015.result.compliant";
	private final static String NAME_COMPLIANCE_REASON="jbb2015.result.compliant.reason";
	private final static String NAME_COMPLIANCE_WARNING_REASON="jbb2015.result.compliant.warning.waived.reason";
	private final static String NAME_COMPLIANCE_REMEDY="jbb2015.result.compliant.remedy";
	private final static String NAME_CATEGORY="jbb2015.result.category";
	private final static String NAME_GROUP_COUNT="jbb2015.result.group.count";
	private final static String NAME_METRIC_CRITICALIR="jbb2015.result.metric.critical-jOPS";
	private final static String NAME_METRIC_MAXIR="jbb2015.result.metric.max-jOPS";
	// "jbb2015.result.SLA-" + slaValue + "-jOPS"
	private final static String NAME_METRIC_SLA_JOPS = "jbb2015.result.SLA-";
	private static final String NAME_DATA = "jbb2015.result.data";
	private static final String NAME_BENCHMARK_VERSION = "jbb2015.benchmark.version";
	private static final String NAME_BENCHMARK_VERSION_DATE = "jbb2015.benchmark.version.date";
	private static final String NAME_SPEC_PUBLICATION_DATE = "jbb2015.spec.publication.date";
	private static final String NAME_SPEC_DISCLOSURE_URL = "jbb2015.spec.disclosure.url";

    /**
     * The reader opened here is closed by the try-with-resources in the Reader constructor.
     */
    public RawResult(File f) throws IOException {
    	this(new FileReader(f));
    }

	public RawResult(Reader r) throws IOException {
		lines = new ArrayList<>();
		// The reader is closed even if parsing throws, so callers must not reuse it afterwards.
		try(BufferedReader br = new BufferedReader(r)) {
			RawLine rl;
			while((rl = RawLine.parse(br))!=null) {
				lines.add(rl);
				String key = rl.getKey();
				if(key!=null) {
					// A repeated key keeps the value of its last occurrence in pairs, while every
					// occurrence stays in lines and is written back by store.
					pairs.put(key, rl.getValue());
				}
			}
		}

        // One counter is shared by description and topology entries so every Entry gets a distinct
        // link id; because names come from HashMap key sets, ids follow hash iteration order
        // rather than file order.
        int idx=0;

		// Parse descriptions section
        descriptions = new CreateHashMap<>(new InstanceFactory<CreateMap<Boolean,MultiMap<ProductType,Entry>>>() {
            private static final long serialVersionUID = -598379158054906404L;
            @Override
            public CreateMap<Boolean,MultiMap<ProductType,Entry>> getInstance() {
                return new CreateHashMap<>(
                    new InstanceFactory<MultiMap<ProductType,Entry>>() {
                        private static final long serialVersionUID = 6709679878626404834L;
                        @Override
                        public MultiMap<ProductType,Entry> getInstance() {
                            return new HashMultiMap<>();
                        }
                    });
            }
        });

        for(Boolean isSUT: new boolean[] {true, false}) {
            for(Boolean isHW: new boolean[] {true, false}) {
                for(ProductType type: EnumSet.allOf(ProductType.class)) {
                    // For SUT, hw and system this matches keys such as
                    // jbb2015.product.SUT.hw.system.X.name and yields X; the second pattern then
                    // collects every attribute under that X prefix.
                    Set<String> names = read(Pattern.compile("jbb2015\\.product\\."+(isSUT?"SUT":"DRIVER")+"\\."+(isHW?"hw":"sw")+"\\."+type+"\\.(.*)\\.name")).keySet();
                    for(String name: names) {
                        Map<String, String> attrs = read(Pattern.compile("jbb2015\\.product\\."+(isSUT?"SUT":"DRIVER")+"\\."+(isHW?"hw":"sw")+"\\."+type+"\\."+name+"\\.(.*)"));
                        Entry entry = new Entry(++idx, name, attrs);
                        // Entries compare by name only, so this rejects a name already used on the
                        // opposite side with the same hw/sw flag and type; since SUT is processed
                        // first, a clash is detected while reading DRIVER entries.
                        if(descriptions.getOrCreate(!isSUT).getOrCreate(isHW).get(type).contains(entry)) {
                            throw new IllegalArgumentException(name + " name should be unique with respect to SUT and DRIVER");
                        }
                        // Duplicate names on the same side are not checked here; the multimap
                        // simply receives another entry.
                        descriptions.getOrCreate(isSUT).getOrCreate(isHW).put(type, entry);
                    }
                }
            }
        }

        // Parse topology section
        topology = new CreateHashMap<>(new InstanceFactory<CreateMap<Entry,MultiMap<Entry,Entry>>>() {
            private static final long serialVersionUID = -598379158054906404L;
            @Override
            public CreateMap<Entry,MultiMap<Entry,Entry>> getInstance() {
                return new CreateHashMap<>(
                    new InstanceFactory<MultiMap<Entry,Entry>>() {
                        private static final long serialVersionUID = 6709679878626404834L;
                        @Override
                        public MultiMap<Entry,Entry> getInstance() {
                            return new HashMultiMap<>();
                        }
                    });
            }
        });

        for(boolean isSUT: new boolean[] {true, false}) {
            // Hardware systems are discovered only through keys ending in .osImages; a system
            // without that key does not appear in the topology.
            for(String hwName: read(Pattern.compile("jbb2015\\.config\\."+(isSUT?"SUT":"DRIVER")+".system"+"\\.(.*)\\.osImages")).keySet()) {
                Map<String, String> hwAttrs = read(Pattern.compile("jbb2015\\.config\\."+(isSUT?"SUT":"DRIVER")+".system"+"\\."+hwName+"\\.(.*)"));
                // The product link is the hardware system description whose name equals the
                // hw_product attribute, or null when nothing matches or the attribute is absent.
                Entry hwEntry = new Entry(++idx, hwName, hwAttrs, Entry.find(descriptions.getOrCreate(isSUT).getOrCreate(true).get(ProductType.system), hwAttrs.get("hw_product")));
                String osImages = hwAttrs.get("osImages");
                if(osImages!=null) {
                    // osImages is a comma-separated list; each item is trimmed and stripped of a
                    // trailing parenthesised suffix, so "os1(2)" looks up attributes under
                    // jbb2015.config.osImages.os1.
                    for(String osImage: (osImages.split(","))) {
                        String osImageStripped = stripName(osImage);
                        Map<String, String> osAttrs = read(Pattern.compile("jbb2015\\.config\\.osImages\\."+osImageStripped+"\\.(.*)"));
                        Entry osEntry = new Entry(++idx, osImageStripped, osAttrs, Entry.find(descriptions.getOrCreate(isSUT).getOrCreate(false).get(ProductType.os), osAttrs.get("os_product")));
                        String jvms = osAttrs.get("jvmInstances");
                        if(jvms!=null) {
                            for(String jvm: (jvms.split(","))) {
                                String jvmStripped = stripName(jvm);
                                Map<String, String> jvmAttrs = read(Pattern.compile("jbb2015\\.config\\.jvmInstances\\."+jvmStripped+"\\.(.*)"));
                                Entry jvmEntry = new Entry(++idx, jvmStripped, jvmAttrs, Entry.find(descriptions.getOrCreate(isSUT).getOrCreate(false).get(ProductType.jvm), jvmAttrs.get("jvm_product")));
                                // JVMs are grouped under their OS entry, which in turn sits under
                                // the hardware entry.
                                topology.getOrCreate(isSUT).getOrCreate(hwEntry).put(osEntry, jvmEntry);
                            }
                        } else {
                            // An OS image without a jvmInstances attribute is not recorded itself;
                            // only its hardware key is created so the system still shows up.
                            topology.getOrCreate(isSUT).getOrCreate(hwEntry);
                        }
                    }
                } else {
                    // Registers the hardware entry with an empty OS map so it is still listed.
                    topology.getOrCreate(isSUT).getOrCreate(hwEntry);
                }
            }
        }

		// This pattern also matches the aggregate keys, so testInfo contains them too, with keys
		// prefixed by aggregate.SUT.
		testInfo = read(Pattern.compile("jbb2015\\.test\\.(.*)"));
		aggregateSUT = read(Pattern.compile("jbb2015\\.test\\.aggregate\\.SUT\\.(.*)"));

		// Missing compliance keys are passed as null, which the report treats as no raw verdict
		// and no explanations.
		validationReport = new ValidationReport(
			pairs.get(NAME_COMPLIANCE),
			pairs.get(NAME_COMPLIANCE_REASON),
			pairs.get(NAME_COMPLIANCE_WARNING_REASON),
			pairs.get(NAME_COMPLIANCE_REMEDY));

		// Parse data
		rawData = RawData.deserail(pairs.get(NAME_DATA));
	}

	/**
	 * The FileWriter is closed through the PrintWriter in store(Writer).
	 */
	public void store(File f) throws IOException {
		store(new FileWriter(f));
	}

	/**
	 * Each line is written in original order: the data key always gets the current rawData
	 * serialized again, a key with an override gets the new value, and everything else is
	 * reproduced verbatim. Embedded newlines become a space-backslash continuation plus eight
	 * spaces, so "a\nb" is written as "a \" then "        b", which RawLine.parse reads back as
	 * one logical line. Overrides for keys that have no line in the file are never written.
	 */
	public void store(Writer r) {
		try(PrintWriter pw = new PrintWriter(r)) {
			for(RawLine line: lines) {
				String key = line.getKey();
				if(NAME_DATA.equals(key)) {
					pw.println(key + " = " + rawData.serial().replace("\n", " \\\n        "));
				} else if(key != null && modifications.get(key)!=null) {
					pw.println(key + " = " + modifications.get(key).replace("\n", " \\\n        "));
				} else {
					pw.println(line.toString());
				}
			}
		}
	}

	/**
	 * Every physical line, including comments and blanks, in file order; store depends on this to
	 * keep the file layout.
	 */
	private final List<RawLine> lines;
	/**
	 * Trimmed key to value with continuation markers removed and lines joined by newlines.
	 */
	private final Map<String, String> pairs = new HashMap<>();
	/**
	 * Overrides applied only at store time; a null value falls back to the original line.
	 */
	private final Map<String, String> modifications = new HashMap<>();
	private final RawData rawData;
    private final CreateMap<Boolean,CreateMap<Boolean,MultiMap<ProductType,Entry>>> descriptions;
    private final CreateMap<Boolean,CreateMap<Entry,MultiMap<Entry,Entry>>> topology;
	private final Map<String, String> testInfo;
	private final Map<String, String> aggregateSUT;
	private final ValidationReport validationReport;

	/**
	 * Scans all keys and returns capture group 1 of each full match mapped to the trimmed value,
	 * so every pattern passed here needs exactly one capturing group; no match gives an empty map.
	 */
	private Map<String, String> read(Pattern p) {
		Map<String, String> result = new HashMap<>();
		for(String key: pairs.keySet()) {
			Matcher m = p.matcher(key);
			if(m.matches()) {
				result.put(m.group(1), pairs.get(key).trim());
			}
		}
		return result;
	}

	/**
	 * Trims and drops a trailing "(...)" part, e.g. " jvm1(3) " becomes "jvm1"; a value ending in
	 * ")" with no "(" is returned only trimmed.
	 */
	private String stripName(String val) {
		val = val.trim();
			if(val.endsWith(")")) {
				int idx = val.lastIndexOf("(");
				if(idx>=0) {
					val = val.substring(0, idx);
				}
			}
		return val;
	}

    /**
     * Constant names are inserted verbatim into the product key patterns, e.g. system in
     * jbb2015.product.SUT.hw.system.
     */
    public static enum ProductType {
        system,other,jvm,os;
    }

	/**
	 * One logical line: key is null when the line has no '=', and value holds the text after the
	 * first '=' followed by each continuation line as read.
	 */
	private static class RawLine {
		private final String key;
		private final List<String> value;
		private RawLine(String key, List<String> value) {
			this.key = key;
			this.value = value;
		}
		public String getKey() {
			// Trimmed only for lookups; toString keeps the raw key so unchanged lines keep their
			// original spacing.
			return key==null?null:key.trim();
		}
		public String getValue() {
		    // Each physical line loses its trailing " \" marker, has a literal backslash-n turned
		    // into a newline, and is trimmed, then the pieces are joined with newlines; "x = a \"
		    // plus "  b" gives "a\nb".
		    return StringUtils.join(CollectionUtils.map(value, GetValue), "\n");
		}
		@Override
		public String toString() {
			return (key==null?"":key+"=")+StringUtils.join(value, "\n");
		}
		/**
		 * Returns null only at end of input. Only the first '=' splits key from value. A line
		 * continues only when it ends with a space followed by a backslash, and continuation lines
		 * are taken whole even if they contain '='. Input ending in the middle of a continuation
		 * just stops.
		 */
		public static RawLine parse(BufferedReader br) throws IOException {
			String l = br.readLine();
			if(l==null) {
				return null;
			}
			int idx = l.indexOf('=');
			if(idx == -1) {
				return new RawLine(null, Collections.singletonList(l));
			}
			String key = l.substring(0, idx);
			List<String> value = new ArrayList<>();
            value.add(l.substring(idx+1));
			if(l.endsWith(" \\")) {
			    do {
			        l = br.readLine();
			        if(l==null) {
			            break;
			        }
			        value.add(l);
			    } while(l.endsWith(" \\"));
			}
			return new RawLine(key, value);
		}
		private static UnaryFunction<String, String> GetValue = new UnaryFunction<String, String>() {
            @Override
            public String apply(String value) {
                if(value.endsWith(" \\")) {
                   value = value.substring(0, value.length()-2);
                }
                return value.replaceAll("\\\\n", "\n").trim();
            }
		};
	}

	/**
	 * A named block of attributes with a numeric id used to build HTML link ids and an optional
	 * link to the product description it refers to.
	 */
	public static class Entry {
	    private final int idx;
		private final String name;
		private final Map<String, String> attrs;
		private final Entry productLink;
		public Entry(int idx, String name, Map<String, String> attrs) {
            this(idx, name, attrs, null);
        }
		public Entry(int idx, String name, Map<String, String> attrs, Entry productLink) {
		    this.idx = idx;
			this.name = name;
			this.attrs = attrs;
			this.productLink = productLink;
		}
		public Map<String, String> getAttrs() {
		    return attrs;
		}
		/**
		 * Returns a copy that shows an HTML placeholder instead of null or blank values; getAttrs
		 * returns the live map itself.
		 */
		public Map<String, String> getCheckedAttrs() {
            return new CheckedMap(attrs);
        }
		public String getName() {
			return name;
		}
		public String getLinkID() {
		    // For idx 5 this gives "link_5"; ids are unique within one RawResult because of the
		    // shared counter.
		    return "link_" + idx;
		}
		public String getProductLinkID() {
            // Empty string when no product was matched, so callers can emit it without a null
            // check.
            return productLink==null?"":"link_" + productLink.idx;
        }
        @Override
        public int hashCode() {
            return Objects.hashCode(name);
        }
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Entry that = (Entry)o;
            return name.equals(that.name);
        }
        @Override
        public String toString() {
            return "[" + idx + "; " + name + "; " + attrs + "]";
        }
        /**
         * Linear search for an exact name match; returns null for a null collection, a null name
         * or no match.
         */
        private static Entry find(Collection<Entry> col, String name) {
            if(col==null) {
                return null;
            }
            for(Entry entry: col) {
                if(entry.getName().equals(name)) {
                    return entry;
                }
            }
            return null;
        }
	}

	/**
	 * A copy of the properties whose get never returns null: missing keys and blank values come
	 * back as an HTML invalid span, e.g. get("vendor") with no such key gives "<span
	 * class='invalid'>N/A, property not found 'vendor'</span>"; getRaw returns the stored value or
	 * null.
	 */
	public static class CheckedMap extends HashMap<String, String> {
        private static final long serialVersionUID = -5426461893744368081L;
        public CheckedMap(Map<String, String> properties) {
	        for(Map.Entry<String, String> entry: properties.entrySet()) {
	            put(entry.getKey(), entry.getValue());
	        }
	    }
	    public String getRaw(Object key) {
	        return super.get(key);
	    }
        @Override
        public String get(Object key) {
            String value = super.get(key);
            if(value!=null) {
                if(value.trim().isEmpty()) {
                    return "<span class='invalid'>N/A, property value is empty for '" + key + "'</span>";
                }
                return value;
            } else {
                return "<span class='invalid'>N/A, property not found '" + key + "'</span>";
            }
        }
	}

	/**
	 * Declaration order is significant: ValidationReport compares constants by ordinal, so
	 * constants declared earlier count as worse and are never replaced by FAILED or WARNING; the
	 * first three also suppress metric reporting.
	 */
	public static enum ValidationReporterResult {
		NA(false, "NON-AVAILABLE (NA) RESULT"),
		NC(false, "NON-COMPLIANT (NC) RESULT"),
		CD(false, "CODE DEFECT (CD) RESULT"),
		FAILED(true, "INVALID RESULT: "),
		WARNING(true, ""),
		PASSED(true, "");
		private final boolean isReportMetric;
		private final String text;
		private ValidationReporterResult(boolean isReportMetric, String text) {
			this.isReportMetric = isReportMetric;
			this.text = text;
		}
		public String getText() {
			return text;
		}
		public boolean isReportMetric() {
			return isReportMetric;
		}
		public boolean isPassed() {
			return this.equals(PASSED);
		}
		public boolean isWarning() {
			return this.equals(WARNING);
		}
	}

	public static class ValidationReport {
		private ValidationReporterResult result;
		private final ValidationReporterResult rawResult;

		private final List<String> errors;
		private final List<String> warnings;

		private final List<String> rawFileErrorsExplain;
		private final List<String> rawFileWarningsExplain;
		private final Lock lock;

		/**
		 * The result string must equal a constant name exactly; null or an unknown name leaves no
		 * raw verdict.
		 */
		public ValidationReport(String result, String rawFileErrorsExplain, String rawFileWarningsExplain, String remedy) {
			if(result!=null) {
				try {
					this.result=ValidationReporterResult.valueOf(result);
				} catch (IllegalArgumentException e) {
					this.result=null;
				}
			} else {
				this.result=null;
			}
			// The raw verdict is kept separately and the computed result starts from PASSED, so
			// only PASSED, WARNING or FAILED can arise from the add methods.
			this.rawResult=this.result;
			// Set result to passed
			this.result=ValidationReporterResult.PASSED;
			errors = new ArrayList<>();
			warnings = new ArrayList<>();
			this.rawFileErrorsExplain = new ArrayList<>();
			if(rawFileErrorsExplain!=null && rawFileErrorsExplain.length()>0) {
				// Each line of the stored explanation becomes a separate message.
				this.rawFileErrorsExplain.addAll(Arrays.asList(rawFileErrorsExplain.split("\n")));
			}
			if(remedy!=null && remedy.length()>0) {
				// A remedy link is added to the error explanations, so isError becomes true
				// whenever a remedy is present.
				this.rawFileErrorsExplain.add("This submission is replaced with new <a href='"+remedy+"'>"+remedy+"</a> one");
			}
			this.rawFileWarningsExplain = new ArrayList<>();
			if(rawFileWarningsExplain!=null && rawFileWarningsExplain.length()>0) {
				this.rawFileWarningsExplain.addAll(Arrays.asList(rawFileWarningsExplain.split("\n")));
			}
			lock = new ReentrantLock();
		}

		/**
		 * A valid verdict read from the file always takes precedence over the one computed from
		 * added errors and warnings.
		 */
		public ValidationReporterResult getResult() {
			return rawResult!=null?rawResult:result;
		}

		/**
		 * Copies under the lock and sorts in natural order, so callers get a snapshot that later
		 * additions do not change.
		 */
		private List<String> sortedMessages(List<String> msg) {
			lock.lock();
			try {
				List<String> res = new ArrayList<>(msg);
				Collections.sort(res);
				return res;
			} finally {
				lock.unlock();
			}
		}

		/**
		 * An unmodifiable view of the list rather than a copy; the list is only filled in the
		 * constructor.
		 */
		public List<String> getRawFileErrorsExplain() {
			lock.lock();
			try {
				return Collections.unmodifiableList(rawFileErrorsExplain);
			} finally {
				lock.unlock();
			}
		}

		public List<String> getRawFileWarningsExplain() {
			lock.lock();
			try {
				return Collections.unmodifiableList(rawFileWarningsExplain);
			} finally {
				lock.unlock();
			}
		}

		public List<String> getErrors() {
			return sortedMessages(errors);
		}

		public List<String> getWarnings() {
			return sortedMessages(warnings);
		}

		/**
		 * True if validation added errors or the file itself carried error explanations or a
		 * remedy, regardless of getResult.
		 */
		public boolean isError() {
			lock.lock();
			try {
				return errors.size()>0 || rawFileErrorsExplain.size()>0;
			} finally {
				lock.unlock();
			}
		}

		public boolean isWarning() {
			lock.lock();
			try {
				return warnings.size()>0 || rawFileWarningsExplain.size()>0;
			} finally {
				lock.unlock();
			}
		}

		public void addError(String msg) {
			lock.lock();
			try {
				errors.add(msg);
				// Only moves toward worse: PASSED or WARNING become FAILED, while FAILED stays as
				// is.
				if(result.compareTo(ValidationReporterResult.FAILED)>0) {
					result = ValidationReporterResult.FAILED;
				}
			} finally {
				lock.unlock();
			}
		}

		public void addAllErrors(Collection<String> msg) {
			lock.lock();
			try {
				// Even an empty collection sets FAILED, since the result is updated without
				// checking the size.
				errors.addAll(msg);
				if(result.compareTo(ValidationReporterResult.FAILED)>0) {
					result = ValidationReporterResult.FAILED;
				}
			} finally {
				lock.unlock();
			}
		}

		public void addWarning(String msg) {
			lock.lock();
			try {
				warnings.add(msg);
				// PASSED becomes WARNING; FAILED is declared before WARNING, so it is kept.
				if(result.compareTo(ValidationReporterResult.WARNING)>0) {
					result = ValidationReporterResult.WARNING;
				}
			} finally {
				lock.unlock();
			}
		}

		public void addAllWarnings(Collection<String> msg) {
			lock.lock();
			try {
				warnings.addAll(msg);
				if(result.compareTo(ValidationReporterResult.WARNING)>0) {
					result = ValidationReporterResult.WARNING;
				}
			} finally {
				lock.unlock();
			}
		}
	}

	public Map<String, String> getAggregateSUT() {
		// A fresh copy on each call, so changes by the caller do not reach this object; missing
		// keys read as HTML placeholders.
		return new CheckedMap(aggregateSUT);
	}

	public Map<String, String> getTestInfo() {
		return new CheckedMap(testInfo);
	}

    public ValidationReport getValidationReport() {
        return validationReport;
    }

    public Collection<Entry> getProductDescription(boolean isSUT, boolean isHW, ProductType type) {
        // Reads the description tree built in the constructor; entries are shared, not copied.
        return descriptions.getOrCreate(isSUT).getOrCreate(isHW).get(type);
    }

    public CreateMap<Boolean,CreateMap<Entry,MultiMap<Entry,Entry>>> getTopology() {
        // Returns the live topology, so callers can alter what later callers see.
        return topology;
    }

    /**
     * Like every setter below, this only records an override for store; pairs and the getters keep
     * the value read from the file.
     */
    public void setCategoryName(Launcher.RunCategory category) {
    	modifications.put(NAME_CATEGORY, category.getText());
    }

	public void setGroupCount(int groupCount) {
		modifications.put(NAME_GROUP_COUNT, String.valueOf(groupCount));
	}

    public void setMaxIR(Long maxIR) {
    	// A null argument is stored as the text "null" through String.valueOf(Object).
    	modifications.put(NAME_METRIC_MAXIR, String.valueOf(maxIR));
    }

    public void setCriticalIR(Long criticalIR) {
    	modifications.put(NAME_METRIC_CRITICALIR, String.valueOf(criticalIR));
    }

	public void setSLAjOPS(List<Pair<Integer, Long>> slaIRs) {
		for (Pair<Integer, Long> slaIR : slaIRs) {
			// The pair (10, 500) writes jbb2015.result.SLA-10-jOPS = 500, provided the file
			// already has that key.
			modifications.put(NAME_METRIC_SLA_JOPS + String.valueOf(slaIR.getLeft()) + "-jOPS", String.valueOf(slaIR.getRight()));
		}
	}

	public void setBenchmarkVersion(String benchmarkVersion) {
		// A null version is stored as null, which makes store fall back to the original line.
		modifications.put(NAME_BENCHMARK_VERSION, benchmarkVersion);
	}

	public void setBenchmarkVersionDate(String benchmarkVersionDate) {
		modifications.put(NAME_BENCHMARK_VERSION_DATE, benchmarkVersionDate);
	}

	/**
	 * Returns the value read from the file, even after setComplianceReason.
	 */
	public String getComplianceReason() {
		return pairs.get(NAME_COMPLIANCE_REASON);
	}

	public String getPublicationDate() {
		return pairs.get(NAME_SPEC_PUBLICATION_DATE);
	}

	public String getDisclosureUrl() {
		return pairs.get(NAME_SPEC_DISCLOSURE_URL);
	}

	public void setComplianceReason(String reason) {
		modifications.put(NAME_COMPLIANCE_REASON, reason);
	}

	public RawData getRawData() {
		return rawData;
	}

	/**
	 * Per-participant storage: each who string maps to typed slots for context, result, data,
	 * errors and warnings, held in concurrent maps so several threads can record results.
	 */
	public static class RawData implements Serializable {
		private static final long serialVersionUID = -1347634781744418404L;

		private static enum RawDataType {
			CONTEXT,RESULT,DATA,ERRORS,WARNINGS;
		}

		private final CreateMap<String,ConcurrentMap<RawDataType,Object>> data = new ConcurrentCreateHashMap<>(
				new InstanceFactory<ConcurrentMap<RawDataType,Object>>() {
					private static final long serialVersionUID = -598379158054906404L;
					@Override
					public ConcurrentMap<RawDataType,Object> getInstance() {
						return new ConcurrentHashMap<>();
					}
				});

		public boolean contains(String who) {
			return data.containsKey(who);
		}

		/**
		 * A null result removes the slot, because ConcurrentHashMap rejects null values.
		 */
		public void setResult(String who, Object result) {
			if(result != null) {
				data.getOrCreate(who).put(RawDataType.RESULT, result);
			} else {
				data.getOrCreate(who).remove(RawDataType.RESULT);
			}
		}

		public Object getResult(String who) {
			return data.getOrCreate(who).get(RawDataType.RESULT);
		}

		@SuppressWarnings("unchecked")
		public Map<String,Object> getContext(String who) {
			Object obj = data.getOrCreate(who).get(RawDataType.CONTEXT);
			// Returns the live context map, or a shared immutable empty map when nothing was added
			// yet.
			return obj == null ? Collections.EMPTY_MAP : (Map<String,Object>)obj;
		}

		@SuppressWarnings("unchecked")
		public void addToContext(String who, String key, Object value) {
			// Check, then putIfAbsent: if two threads create the map at once, the loser adopts the
			// map that won, so no entries are lost. A null value removes the key instead of
			// storing it.
			ConcurrentMap<String,Object> map = (ConcurrentMap<String,Object>)data.getOrCreate(who).get(RawDataType.CONTEXT);
			if(map == null) {
				map = new ConcurrentHashMap<>();
				ConcurrentMap<String,Object> oldMap = (ConcurrentMap<String,Object>)data.getOrCreate(who).putIfAbsent(RawDataType.CONTEXT, map);
				if (oldMap != null) {
					map = oldMap;
				}
			}
			if(value != null) {
				map.put(key, value);
			} else {
				map.remove(key);
			}
		}

		@SuppressWarnings("unchecked")
		public List<String> getErrors(String who) {
			Object obj = data.getOrCreate(who).get(RawDataType.ERRORS);
			// Returns the live synchronized list; iterating it safely requires synchronizing on
			// the list.
			return obj == null ? Collections.EMPTY_LIST : (List<String>)obj;
		}

		@SuppressWarnings("unchecked")
		public void addError(String who, String msg) {
			List<String> msgs = (List<String>) data.getOrCreate(who).get(RawDataType.ERRORS);
			if(msgs==null) {
				// Same putIfAbsent pattern as addToContext, with a synchronized list so concurrent
				// adds are safe.
				msgs = Collections.synchronizedList(new ArrayList<>());
				List<String> oldMsgs = (List<String>) data.getOrCreate(who).putIfAbsent(RawDataType.ERRORS, msgs);
				if (oldMsgs != null) {
					msgs = oldMsgs;
				}
			}
			msgs.add(msg);
		}

		@SuppressWarnings("unchecked")
		public void addWarning(String who, String msg) {
			List<String> msgs = (List<String>) data.getOrCreate(who).get(RawDataType.WARNINGS);
			if(msgs==null) {
				// Same creation race handling as addError.
				msgs = Collections.synchronizedList(new ArrayList<>());
				List<String> oldMsgs = (List<String>) data.getOrCreate(who).putIfAbsent(RawDataType.WARNINGS, msgs);
				if (oldMsgs != null) {
					msgs = oldMsgs;
				}
			}
			msgs.add(msg);
		}

		@SuppressWarnings("unchecked")
		public List<String> getWarnings(String who) {
			Object obj = data.getOrCreate(who).get(RawDataType.WARNINGS);
			return obj == null ? Collections.EMPTY_LIST : (List<String>)obj;
		}

		@SuppressWarnings("unchecked")
		public void setData(String who, String key, Object value) {
			// Same putIfAbsent pattern as addToContext; a null value removes the key.
			ConcurrentMap<String,Object> map = (ConcurrentMap<String,Object>)data.getOrCreate(who).get(RawDataType.DATA);
			if(map == null) {
				map = new ConcurrentHashMap<>();
				ConcurrentMap<String,Object> oldMap = (ConcurrentMap<String,Object>)data.getOrCreate(who).putIfAbsent(RawDataType.DATA, map);
				if (oldMap != null) {
					map = oldMap;
				}
			}
			if(value!=null) {
				map.put(key, value);
			} else {
				map.remove(key);
			}
		}

		@SuppressWarnings("unchecked")
		public Object getData(String who, String key) {
			Object obj = data.getOrCreate(who).get(RawDataType.DATA);
			// Null when the who has no data slot or the key is absent.
			return obj == null ? null : ((ConcurrentMap<String,Object>)obj).get(key);
		}

		/**
		 * Null or empty text yields a new empty instance; otherwise the text is base64 decoded and
		 * converted back through the compressed serialization transport, and the result must be a
		 * RawData.
		 */
		public static RawData deserail(String serial) {
			if(serial == null || serial.isEmpty()) {
				return new RawData();
			}
			return (RawData) TransportFactory.getByteTransport(TransportType.SERIALIZED_COMPRESSED).convertUp(new BinaryData(Base64Utils.decode(serial)));
		}

		/**
		 * Inverse of deserail: serializes and compresses this object through the same transport,
		 * then base64 encodes it for the data key that store writes.
		 */
		public String serial() {
			return Base64Utils.encodeToString(
					TransportFactory.getByteTransport(TransportType.SERIALIZED_COMPRESSED).convertDown(this).getArray(),
					false);
		}
	}
}
