/*
 * Declares an empty test class with no members or test methods.
 */
package org.dordetix.jbb.infra;

public class IterationStatusTest {
}
