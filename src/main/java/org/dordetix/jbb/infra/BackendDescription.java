package org.dordetix.jbb.infra;

import java.io.Serializable;

/**
 * Backend description: name and its entity distribution (how many SM's, SP's and whether there is a HQ
 *
 */
public class BackendDescription implements Serializable {

    private static final long serialVersionUID = 9159143549587778194L;
    private final String jvmID;
    /**
     * The distribution is not final, unlike jvmID, but it is only ever assigned in the
     * constructor.
     */
    private BackendEntitiesDistribution distribution;

	public BackendDescription(String jvmID, BackendEntitiesDistribution distribution) {
		this.jvmID = jvmID;
        this.distribution = distribution;
	}
	
	public String getJVMID() {
		return jvmID;
	}
	
	public BackendEntitiesDistribution getBackendEntitiesDistribution() {
		return distribution;
	}
	
	@Override
	public String toString() {
		// The output is the JVM ID followed by the bracketed, space-free distribution, for example
		// "jvm1[SM(5),SP,HQ]".
		return jvmID +"["+ distribution +"]";
	}
}
