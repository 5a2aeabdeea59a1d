/*
 * Request in which a sender asks to be attached, carrying its group ID, JVM ID and agent type, all
 * final and set once in the constructor.
 */
package org.dordetix.jbb.infra.request;

import org.dordetix.jbb.infra.AgentType;

public class AttachRequest extends InfraRequest {
    private static final long serialVersionUID = -9134360511615434894L;

    private final String groupID;
    private final String jvmID;
    private final AgentType type;

    public AttachRequest(String groupID, String jvmID, AgentType type) {
        this.groupID = groupID;
        this.jvmID = jvmID;
        this.type = type;
    }

    public String getGroupID() {
        return groupID;
    }

    public String getJVMID() {
        return jvmID;
    }

    public AgentType getType() {
        return type;
    }

    @Override
    public String toString() {
        // Includes all three fields, so a null in any prints as "null".
        return "Attach me, " +
                "GroupID = " + groupID +
                ", JVMID = " + jvmID +
                ", type = " + type;
    }
}
