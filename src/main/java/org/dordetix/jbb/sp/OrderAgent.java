/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package org.dordetix.jbb.sp;

public class OrderAgent {

}
