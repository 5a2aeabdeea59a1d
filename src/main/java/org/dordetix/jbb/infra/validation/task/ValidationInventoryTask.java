/*
 * Checks, for every HQ on a backend, that the inventory mirror it keeps for each of its SMs
 * matches that SM's real inventory. The SMs of each HQ and the backend hosting each SM come from
 * Topology. Each SM's stock is fetched by sending a ValidationGetSMInventoryRequest to that
 * backend's validation agent, which may sit on another backend. Every barcode in the generated
 * product list is compared, and the outcomes of all HQ and SM pairs are folded into one result and
 * a newline-separated message.
 */
package org.dordetix.jbb.infra.validation.task;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

import org.dordetix.jbb.core.Conventions;
import org.dordetix.jbb.core.Topology;
import org.dordetix.jbb.core.comm.Response;
import org.dordetix.jbb.core.generator.ProductGenerator;
import org.dordetix.jbb.hq.HQ;
import org.dordetix.jbb.infra.validation.ValidationBackendAgent;
import org.dordetix.jbb.infra.validation.ValidationResult;
import org.dordetix.jbb.infra.validation.request.ValidationGetSMInventoryRequest;
import org.dordetix.jbb.infra.validation.response.ValidationResponse;
import org.dordetix.jbb.infra.validation.response.ValidationSMInventoryResponse;

/**
 * Task to compare HQ and SM's inventory.
 */
public class ValidationInventoryTask extends ValidationTask {
       
    /**
     * Asks a SM for its inventory and compares it with HQ's inventory mirror.
     */
    @Override
    public Response execute(ValidationBackendAgent backendAgent) {
        Collection<HQ> inventory = backendAgent.getHeadquarters();
        // A backend without HQs has nothing to compare, so the check is reported as not applicable
        // rather than passed.
        if (inventory.isEmpty()) {
            return new ValidationResponse(ValidationResult.NOT_APPLICABLE, "No HQs in this Backend");
        }
        Logger logger = Logger.getLogger(getClass().getName() + "." + backendAgent.getName());
        ProductGenerator pg = new ProductGenerator();
        // Only barcodes in this generated list are compared; entries outside it on either side are
        // not examined.
        List<Long> allBarcodes = pg.generateBarcodes();
        Topology topology = new Topology();
        StringBuilder message = new StringBuilder();
        // Starts at PASSED and only gets worse: a mismatch moves it to FAILED, and an SM that
        // cannot be read moves it to ERROR.
        ValidationResult validationResult = ValidationResult.PASSED;
        
        // check inventories
        for (HQ hq : inventory) {
            for (String smName : topology.getSMforHQ(hq.getName())) {
                logger.info("Compare HQ=" + hq.getName() + " and SM=" + smName);
                // request for SM's inventory
                String be = topology.getBackendForSM(smName);
                Response response = backendAgent.getLink().sendRequest(
                        Conventions.getValidationAgentName(be), 
                        0,
                        new ValidationGetSMInventoryRequest(smName));
                // Only an inventory-typed response whose result is PASSED is compared. Anything
                // else goes to the else branch, including the plain ERROR response for an unknown
                // SM.
                if (response instanceof ValidationSMInventoryResponse 
                        && ((ValidationSMInventoryResponse) response).getResult() == ValidationResult.PASSED) {
                    boolean result = true;
                    Map<Long, Integer> smInventory = ((ValidationSMInventoryResponse) response).getInventory();
                    Map<Long, AtomicLong> smInventoryMirror = hq.getSupermarketInventoryMirror(smName);
                    // All barcodes are checked even after a mismatch, so every difference for this
                    // pair is logged.
                    for (Long barcode : allBarcodes) { // compare existing inventories
                        AtomicLong inventoryMirrorValue = smInventoryMirror.get(barcode);
                        Integer inventoryValue = smInventory.get(barcode);
                        if (inventoryMirrorValue == null || inventoryValue == null) {
                            logger.severe("There is no barcode " + barcode + " at least in one place: inventory=" +
                                    (inventoryValue == null) + ", mirror=" + (inventoryMirrorValue == null));
                            result = false;
                        } else if (inventoryMirrorValue.get() != inventoryValue) {
                            logger.severe("Different quantity for " + barcode + ": inventory=" + inventoryValue + 
                                    ", mirror=" + inventoryMirrorValue.get());
                            result = false;
                        }
                    }
                    if (!result) {
                        message.append("HQ ").append(hq.getName()).append(" and SM ").append(smName).append(
                                " did not pass comparison\n");
                        // ERROR outranks FAILED. Once any SM could not be read, later mismatches
                        // leave the result at ERROR; for example, mismatch, then unreachable, then
                        // mismatch ends as ERROR.
                        if (validationResult != ValidationResult.ERROR) {
                            validationResult = ValidationResult.FAILED;
                        }
                    }
                } else {
                    logger.severe("Cannot get inventory from SM=" + smName);
                    message.append("Cannot get inventory from SM=").append(smName);
                    // The remote message is added only when the response has the inventory type;
                    // any other response adds just the SM name.
                    if (response instanceof ValidationSMInventoryResponse) {
                        message.append(":").append(((ValidationSMInventoryResponse) response).getMessage());
                    }
                    message.append("\n");
                    validationResult = ValidationResult.ERROR;
                }
            }
        }
        logger.info("Validation completed");
        return new ValidationResponse(validationResult, message.toString());
    }

}
