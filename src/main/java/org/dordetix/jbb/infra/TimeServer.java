/*
 * Runs a time-recording client that attaches to the Controller, answers each TimeRequest with its
 * own wall-clock millis, and handles shutdown. open must be called first: it retries the attach
 * request until the Controller replies OK or a timeout passes, and only then registers and opens
 * the log-transfer agent. waitFor blocks on a one-shot latch. That latch is released by close,
 * which also runs when a ShutdownRequest arrives through handle. Incoming request batches get one
 * response each, in order.
 */
package org.dordetix.jbb.infra;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dordetix.jbb.core.Conventions;
import org.dordetix.jbb.core.comm.AbstractConnectionClient;
import org.dordetix.jbb.core.comm.Request;
import org.dordetix.jbb.core.comm.Response;
import org.dordetix.jbb.core.time.StopWatch;
import org.dordetix.jbb.core.time.TimeFactory;
import org.dordetix.jbb.core.tx.response.ErrorResponse;
import org.dordetix.jbb.core.tx.response.OkResponse;
import org.dordetix.jbb.infra.request.ShutdownRequest;
import org.dordetix.jbb.infra.request.TimeRequest;
import org.dordetix.jbb.infra.request.TimeServerAttachRequest;
import org.dordetix.jbb.infra.response.TimeResponse;
import org.dordetix.jbb.util.JbbProperties;

public class TimeServer extends AbstractConnectionClient {
    private final static Logger logger = Logger.getLogger(TimeServer.class.getName().toLowerCase());

    private final TransferLogsAgent transferAgent;

    /**
     * Released once by close; waitFor blocks on it until then.
     */
    private final CountDownLatch terminateLatch = new CountDownLatch(1);

    public TimeServer() {
        super(Conventions.getTimeServerName());
        this.transferAgent = new TransferLogsSenderAgent(getName());
    }

    public void open() {
        logger.info("Connecting to Controller...");

        int initTimeout = JbbProperties.getInstance().getControllerHandshakeTimeout();
        int initPeriod = JbbProperties.getInstance().getControllerHandshakePeriod();

        // connecting to Controller for the first time
        StopWatch masterInitTimeoutWatcher = TimeFactory.getStopwatch();
        masterInitTimeoutWatcher.start();
        while (true) {
            try {
                // A non-OK reply throws inside the try, so it is caught below and retried like a
                // send failure until the timeout is reached.
                Response response = getLink().sendRequest("Controller", 0, new TimeServerAttachRequest());
                if (response instanceof OkResponse) {
                    logger.info("Connected");
                } else {
                    logger.severe("Connection failed, received abnormal Controller reply: " + response);
                    throw new RuntimeException("Error response while connecting to Controller");
                }
            } catch (Exception e) {
                // Elapsed time is measured from the first attempt, so the retries as a whole share
                // one timeout rather than each getting its own.
                if (masterInitTimeoutWatcher.getElapsedMsecs() < initTimeout) {
                    Screen.print(".");
                    try {
                        Thread.sleep(initPeriod);
                    } catch (InterruptedException exc) {
                        // An interrupted sleep is only logged, and the loop goes on retrying.
                        logger.log(Level.SEVERE, null, exc);
                    }

                    continue;
                }
                Screen.println();
                Screen.println("Connection failed, check if Controller was started");
                logger.log(Level.SEVERE, "Connection failed, check if Controller was started", e);
                throw new RuntimeException("Timeout " + initTimeout + " ms while connecting to Controller");
            }

            // Reached only after an OK reply.
            break;
        }

        // Log transfer starts only once the attach has succeeded.
        getLink().register(transferAgent);
        transferAgent.open();

        logger.info("Ready for time recording");
    }

    public void close() {
        logger.info("Exiting");

        try {
            transferAgent.close();
        } finally {
            // The finally block releases waitFor even if closing the transfer agent throws.
            terminateLatch.countDown();
        }
    }

    public void waitFor() {
        try {
            terminateLatch.await();
        } catch (InterruptedException exc) {
            logger.log(Level.SEVERE, null, exc);
            // The interrupt flag is restored so callers further up can still see the interrupt.
            Thread.currentThread().interrupt();
        }
    }

    private Response handleRequest(Request request) {
        if (request instanceof TimeRequest) {
            // The timestamp is taken on receipt, before any logging, so log formatting cost is not
            // added to the reply time.
            long requestReceived = System.currentTimeMillis();
            if (logger.isLoggable(Level.INFO)) {
                long requestSent = ((TimeRequest)request).getTime(); 
                // The logged offset is this server's clock minus the Controller's send time, with
                // transit time included.
                logger.log(Level.INFO, Conventions.getTimeServerName() + " time=" + requestReceived + "; Controller time=" + requestSent + "; Offset=" + (requestReceived-requestSent));
            }

            return new TimeResponse(requestReceived);
        }
        if (request instanceof ShutdownRequest) {
            // Closing here releases waitFor, so the process can exit after replying OK.
            close();
            return new OkResponse();
        }

        // Any other request type gets an ErrorResponse instead of an exception.
        return new ErrorResponse(getName() + " does not how to deal with this request: " + request);
    }

    @Override
    public List<Response> handle(String from, List<Request> requests, int currentTier, int targetTier) {
        List<Response> responses = new ArrayList<>();
        for (Request request : requests) {
            responses.add(handleRequest(request));
        }
        return responses;
    }
}
