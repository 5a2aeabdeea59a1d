/*
 * Describes one named group as the number of injector and backend tiers it expects, plus the lists
 * that are filled in to meet those numbers. The lists start empty and their getters hand them out
 * directly, so callers add the entries themselves. isComplete compares the list sizes to the
 * expected counts, and isValid sums the entity counts reported by each BackendDescription.
 * Identity, equality and hashing rest on the id alone.
 */
package org.dordetix.jbb.infra;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Contains a group name + one or more tiers which could be either {@link Injector} (i-tier) or {@link Backend} (code-tier).
 */
public class Group implements Serializable{
    private static final long serialVersionUID = 2610494200844533214L;
    private final String id;
    private final int tiNum;
    private final int backendNum;

    private final List<String > injectorList;
    private final List<BackendDescription> backendDescriptionList;

    public Group(String id, int tiNum, int backendNum) {
        this.id = id;
        this.tiNum = tiNum;
        this.backendNum = backendNum;
        // Both lists are wrapped with Collections.synchronizedList, so single add and size calls
        // from separate threads are serialized on the list.
        this.injectorList = Collections.synchronizedList(new ArrayList<String>());
        this.backendDescriptionList = Collections.synchronizedList(new ArrayList<BackendDescription>());
    }

    public String getID(){
        return id;
    }

    public int getTINum(){
        return tiNum;
    }

    public int getBackendNum(){
        return backendNum;
    }

    /**
     * Returns the live list rather than a copy, which is how callers register injector names.
     */
    public List<String> getTxInjectorList() {
        return injectorList;
    }

    public List<BackendDescription> getBackendList() {
        return backendDescriptionList;
    }

    /**
     * True only when both lists hold exactly the expected number of entries; a list that grows
     * past its count also makes this false.
     */
    public boolean isComplete(){
        return tiNum == injectorList.size() && backendNum == backendDescriptionList.size();
    }

    @Override
    public String toString() {
        return id + ": <" + listToString(injectorList, tiNum) + "> -> <" + listToString(backendDescriptionList, backendNum) + ">";
    }

    /**
     * Renders each element, then one question mark for every slot still missing, and cuts the
     * final ", "; elements [a] with requiredSize 3 yield "a, ?, ?".
     */
    private static String listToString(List<?> list, int requiredSize){
        StringBuilder result = new StringBuilder();
        StringBuilder undefined = new StringBuilder();
        for (Object aList : list) {
            result.append(aList).append(", ");
        }
        for (int i=0; i<requiredSize-list.size(); i++){
            undefined.append("?, ");
        }
        result.append(undefined);
        return result.toString().substring(0, result.length()-2);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Group){
            return id.equals(((Group)obj).getID());
        }
        return false;
    }

    public int getTotalSMNum(){
        int count = 0;
        for (BackendDescription backendDescription : getBackendList()) {
            count += backendDescription.getBackendEntitiesDistribution().getSMCount();
        }
        return count;
    }

    public int getTotalSPNum(){
        int count = 0;
        for (BackendDescription backendDescription : getBackendList()) {
            count += backendDescription.getBackendEntitiesDistribution().getSPCount();
        }
        return count;
    }

    /**
     * Counts the backends whose distribution contains an HQ; it does not add up HQ counts.
     */
    public int getTotalHQNum(){
        int count = 0;
        for (BackendDescription backendDescription : getBackendList()) {
            if (backendDescription.getBackendEntitiesDistribution().containsHQ()){
                count ++;
            }
        }
        return count;
    }

    /**
     * Validity needs at least one SM and one SP across all backends, and at most one backend
     * holding an HQ; the HQ total is computed twice.
     */
    public boolean isValid(){
        return getTotalSMNum() > 0 && getTotalSPNum() > 0 && (getTotalHQNum() == 0 || getTotalHQNum() == 1);
    }

}
