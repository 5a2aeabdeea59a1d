/*
 * Names the distributions SpecRandomFactory can build, one generator class each.
 */
package org.dordetix.jbb.util.random;

public enum SpecRandomType
{

   NOT_RANDOM,

   GAUSSIAN,

   PARETO,

   TRUNC_NEG_EXP,

   UNIFORM,

   TRIANGLE

}
