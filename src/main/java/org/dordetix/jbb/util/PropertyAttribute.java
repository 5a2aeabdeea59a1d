package org.dordetix.jbb.util;

/**
 * The {@link PropertyAttribute}s are used in {@link Property}s creation to
 * define property's behaviour.
 *
 */
public enum PropertyAttribute {
    //@formatter:off

    /**
     * Defines the read-only property.
     * {@link Property} property with this attribute is neither registered, nor
     * added to jbb.properties files belongs to {@link JbbProperties}. In
     * addition, it is not written to log during JBB run. It is used internally
     * and always calculated during execution flow. Could be used with -setprop
     * command-line argument to for assertion purposes.
     */
    READONLY,

    /**
     * Defines that property contains multiple values.
     * {@link Property} property with this attribute is used to audit various
     * properties tied to single entity (e.g. to warehouses) or multiple groups
     * of entities (e.g. from multiple groups of agents).
     */
    MULTI,

    /**
     * Defines global (nation-wide) property.
     * {@link Property} property with this attribute is global (identical) for
     * all nodes in target system. Thus, it cannot be configured with group or
     * agent-specific values.
     */
    GLOBAL,

    /**
     * Defines group-wide property.
     * {@link Property} property with this attribute is identical for all agents
     * within single group of agents.
     */
    GROUP,

    /**
     * Defines controller-independent property. {@link Property} property with
     * this attribute is used only by {@link Controller} and is not aware by
     * {@link Agent}s.
     */
    CTRL_INDEPENDENT,

    /**
     * Defines user-settable description. {@link Property} property with this
     * attribute is not checked for compliance.
     */
    USER_SETTABLE,

    /**
     * Defines user-settable description that requires explanation.
     * {@link Property} property with this attribute is not checked for
     * compliance too, but it also provides warning if user doesn't explain the
     * change with -setpropexplain .
     */
    USER_SETTABLE_EXPLAIN;

    //@formatter:on

}
