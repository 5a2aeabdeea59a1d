package org.dordetix.jbb.infra;

/**
 * Role of an agent, used along with group and JVM ids to build the agent's name.
 */
public enum AgentType
{
    /**
     * Type for TxI agent
     */
    TXINJECTOR,
    /**
     * Type for SUT or Backend agent
     */
    BACKEND
}
