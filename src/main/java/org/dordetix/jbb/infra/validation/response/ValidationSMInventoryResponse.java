/*
 * Pairs a supermarket inventory map, barcode to quantity, with a result that is always PASSED,
 * because the only constructor sets it.
 */
package org.dordetix.jbb.infra.validation.response;

import java.util.Map;

import org.dordetix.jbb.infra.validation.ValidationResult;

/**
 * The inventory of a supermarket, barcode to quantity, as retrieved for validation.
 */
public class ValidationSMInventoryResponse extends ValidationResponse {
	private static final long serialVersionUID = 2112457683094829731L;

	private final Map<Long, Integer> inventory;

	public ValidationSMInventoryResponse(Map<Long, Integer> inventory) {
		super(ValidationResult.PASSED);
		// The map is kept by reference, not copied, and getInventory returns it as is.
		this.inventory = inventory;
	}

	public Map<Long, Integer> getInventory() {
		return inventory;
	}

	@Override
	public String toString() {
		// Prints only the class name, without the map contents.
		return ValidationSMInventoryResponse.class.getSimpleName();
	}
}
