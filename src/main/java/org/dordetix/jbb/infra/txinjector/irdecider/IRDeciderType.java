/*
 * Names the input-rate splitting strategies that IRDeciderFactory can build.
 */
package org.dordetix.jbb.infra.txinjector.irdecider;

public enum IRDeciderType {
    SIEVE, CONST_COUNT, CONST_SIZE, RANDOM_SIZE;
}
