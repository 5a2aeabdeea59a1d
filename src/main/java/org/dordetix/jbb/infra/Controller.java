package org.dordetix.jbb.infra;

import org.dordetix.jbb.core.comm.ConnectionClient;

/**
 * Controller.
 * Controller is the main executable (main thread)
 * */
public interface Controller extends ConnectionClient, Runnable {
    /**
     * Open the controller.
     */
    void open();

    /**
     * Wait for the controller.
     * Method is blocking.
     */
    void waitFor();

    /**
     * Data base filename.
     *
     * @return name of the run data file
     */
    String getRunDataFileName();
}
