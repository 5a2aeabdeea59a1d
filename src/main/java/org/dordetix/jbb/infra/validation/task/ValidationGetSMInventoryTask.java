/*
 * Runs on a backend's validation agent to report one SM's current stock: it looks the SM up by
 * name among the backend's supermarkets and returns a barcode-to-quantity map of its inventory.
 */
package org.dordetix.jbb.infra.validation.task;

import java.util.HashMap;
import java.util.Map;

import org.dordetix.jbb.core.comm.Response;
import org.dordetix.jbb.infra.validation.ValidationBackendAgent;
import org.dordetix.jbb.infra.validation.ValidationResult;
import org.dordetix.jbb.infra.validation.response.ValidationResponse;
import org.dordetix.jbb.infra.validation.response.ValidationSMInventoryResponse;
import org.dordetix.jbb.sm.SM;
import org.dordetix.jbb.sm.inventory.Inventory;

/**
 * Reports current inventory of SM.
 */
public class ValidationGetSMInventoryTask extends ValidationTask {
    
    private final String smName;

    public ValidationGetSMInventoryTask(String smName) {
        this.smName = smName;
    }

    @Override
    public Response execute(ValidationBackendAgent backendAgent) {
        SM sm = backendAgent.getSupermarkets().get(smName);
        // An unknown name yields an ERROR response naming the SM instead of an inventory.
        if (sm == null) {
            return new ValidationResponse(ValidationResult.ERROR, "There is no SM: " + smName);
        }
        // Each barcode's quantity is copied into a new map, so the response holds a snapshot taken
        // at this moment.
        Map<Long, Integer> inventory = new HashMap<>();
        Inventory inv = sm.getStorage().getInventory();
        for (Long barcode : inv.toList()) {
            inventory.put(barcode, inv.getQuantity(barcode));
        }

        return new ValidationSMInventoryResponse(inventory);
    }

}
