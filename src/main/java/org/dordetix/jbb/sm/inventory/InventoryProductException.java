/*
 * Abstract unchecked base for inventory product errors, so callers need not declare it.
 */
package org.dordetix.jbb.sm.inventory;

public abstract class InventoryProductException extends RuntimeException{
    private static final long serialVersionUID = 2060280556677425108L;
}
