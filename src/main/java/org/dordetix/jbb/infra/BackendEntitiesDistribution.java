/*
 * Parses a comma-separated backend layout such as SM(5), SP, HQ into a supermarket count, a
 * supplier count and an HQ flag. Malformed, repeated or all-empty entries are rejected. Equality
 * and hashing use only the parsed values, while toString returns the input text without spaces.
 */
package org.dordetix.jbb.infra;

import java.io.Serializable;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Class to represent a JVM backend entities distribution (number of SM, SP, and if it has HQ)
 *
 */
public class BackendEntitiesDistribution implements Serializable {

    public static final long serialVersionUID = -2229412366965637190L;
    private final String distribution; //pretty printing
    private final int smCount;
    private final int spCount;
    private final boolean containsHQ;

    /**
     * Constructor - parse a string that defines distribution for a JVM backend.
     * Only one box is allowed for each SM, SP and HQ.
     * Example: SM(5), SP, HQ
     * @param distribution entities distribution parameter.
     */
    public BackendEntitiesDistribution(String distribution) {
        // An empty string is rejected here; a null one fails on isEmpty with a
        // NullPointerException.
        if(distribution.isEmpty()){
            throw new IllegalArgumentException("Empty entities distribution argument");
        }
        int smCount = 0;
        int spCount = 0;
        boolean containsHQ = false;
        boolean foundSM = false;
        boolean foundSP = false;
        boolean foundHQ = false;
        // SM{1} matches plain SM, which counts as one; SM(n) allows spaces around the brackets and
        // the digits.
        Pattern sm = Pattern.compile("SM{1}|SM *\\( *[0-9]+ *\\)");
        Pattern sp = Pattern.compile("SP{1}|SP *\\( *[0-9]+ *\\)");
        Pattern hq = Pattern.compile("HQ{1}|HQ *\\( *[0|1] *\\)");

        String[] entities = distribution.split(",");
        for (int i = 0; i < entities.length; i++) {
            String entity = entities[i].trim();
            // A repeated kind fails its own found check and matches no other pattern, so it
            // reaches the exception; for example, SM, SM throws.
            if(sm.matcher(entity).matches() && !foundSM){
                smCount = getNum(entity);
                foundSM = true;
            } else if(sp.matcher(entity).matches() && !foundSP){
                spCount = getNum(entity);
                foundSP = true;
            } else if(hq.matcher(entity).matches() && !foundHQ){
                // HQ and HQ(1) set the flag; HQ(0) parses but leaves it false.
                containsHQ = getNum(entity) == 1 ? true : false;
                foundHQ = true;
            }  else {
                throw new IllegalArgumentException("Illegal entities distribution for the Backend " +
                        "JVM: " + distribution);
            }
        }
        // Entries that all parse to zero, such as SM(0), HQ(0), are rejected.
        if(smCount == 0 && spCount == 0 && !containsHQ) {
            throw new IllegalArgumentException("Empty entities distribution for the Backend" +
                    " JVM: " + distribution);
        }
        this.smCount = smCount;
        this.spCount = spCount;
        this.containsHQ = containsHQ;
        this.distribution = distribution;
    }

    private int getNum(String entity){
        if(entity.contains("(")){
            // Takes the text between the first opening and closing bracket and trims it, so SM (
            // 12 ) gives 12; a number beyond int range makes parseInt throw NumberFormatException.
            return Integer.parseInt(entity.substring(entity.indexOf("(")+1, entity.indexOf(")"))
                    .trim());
        } else {
            return 1;
        }
    }

    public int getSMCount() {
        return smCount;
    }

    public int getSPCount() {
        return spCount;
    }

    public boolean containsHQ() {
        return containsHQ;
    }

    @Override
    public int hashCode(){
        return Objects.hash(containsHQ, smCount, spCount);
    }

    @Override
    public boolean equals(Object obj){
        if (obj instanceof BackendEntitiesDistribution) {
            BackendEntitiesDistribution distr = (BackendEntitiesDistribution) obj;
            // SM, SP and SM(1),SP(1) compare equal despite their different text.
            return smCount == distr.getSMCount() && spCount == distr.getSPCount()
                    && containsHQ == distr.containsHQ();
        }
        else return false;
    }

    @Override
    public String toString(){
        // SM(5), SP, HQ prints as SM(5),SP,HQ.
        return distribution.replaceAll(" ", "");
    }
}
