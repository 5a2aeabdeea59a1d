package org.dordetix.jbb.infra;

import java.io.IOException;

import org.dordetix.jbb.util.JbbProperties;

/**
 * Controller factory.
 */
public final class ControllerFactory {

    /**
     * Create an appropriate controller based on the configuration i.e. controller type.
     * @return a controller instance
     * @throws IOException if the controller cannot be created
     */
    public static Controller createController() throws IOException {
        // Each controller type maps to a StagedController flag triple that matches its
        // ControllerType name. For example, HBIR_RT gives (true, true, false).
        ControllerType type = JbbProperties.getInstance().getControllerType();
        switch (type) {
            case PRESET:
                return new PresetController();
            case HBIR:
                return new StagedController(true, false, false);
            case HBIR_RT:
                return new StagedController(true, true, false);
            case HBIR_RT_LOADLEVELS:
                return new StagedController(true, true, true);
            case FIXED_RT:
                return new StagedController(false, true, false);
            case FIXED_RT_LOADLEVELS:
                return new StagedController(false, true, true);
            case FIXED_LOADLEVELS:
                return new StagedController(false, false, true);
            default:
                // This is reached only if a ControllerType constant is added without a matching
                // case.
                throw new IllegalArgumentException("Unknown controller type: " + type);
        }
    }

    /**
     * The private constructor prevents instantiation, since only the static factory method is
     * used.
     */
    private ControllerFactory() {
    }
}
