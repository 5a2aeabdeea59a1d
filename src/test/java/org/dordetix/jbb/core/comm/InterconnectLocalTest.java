/*
 * Runs clients on the master interconnect inside one JVM. setUp sets the controller port, a long
 * message buffer period and buffering for the client named buffered, then links caller. tearDown
 * shuts all interconnects and resets properties. askedBy sends a Ping from caller and reports the
 * id of the client that answered, or else the response's class name.
 */
package org.dordetix.jbb.core.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.dordetix.jbb.core.executor.BalancedRoundRobinBatchRouter;
import org.dordetix.jbb.core.tx.response.ErrorResponse;
import org.dordetix.jbb.util.JbbProperties;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Clients linked to one interconnect: a name taken again goes to the new client, unknown or
 * failing targets answer with errors, buffered messages wait for a flush, and a router spreads
 * batches over its targets in turn.
 */
public class InterconnectLocalTest {

    static class Ping extends AbstractRequest {
        private static final long serialVersionUID = 1L;
    }

    static class Note extends AbstractMessage {
        private static final long serialVersionUID = 1L;
    }

    static class Reply extends AbstractResponse {
        private static final long serialVersionUID = 1L;
        /**
         * Id of the answering client, so a test can tell which of two clients under one name
         * replied.
         */
        final String by;

        Reply(String by) {
            this.by = by;
        }
    }

    /** Answers each request with a Reply naming itself, fails on demand, queues its messages. */
    static class Client extends AbstractConnectionClient {
        final String id;
        final BlockingQueue<Message> messages = new LinkedBlockingQueue<>();
        /**
         * volatile so a value set by the test thread is seen by any thread that calls handle.
         */
        volatile boolean broken;

        Client(String name, String id) {
            super(name);
            this.id = id;
        }

        @Override
        public List<Response> handle(String fromLink, List<Request> requests, int currentTier, int targetTier) {
            if (broken) {
                throw new IllegalStateException("broken");
            }
            List<Response> responses = new ArrayList<>();
            // One Reply per request, so a batch is answered with a list of the same size.
            for (int i = 0; i < requests.size(); i++) {
                responses.add(new Reply(id));
            }
            return responses;
        }

        @Override
        public void handleMessage(String fromLink, List<Message> incomings, int currentTier, int targetTier) {
            // Messages are queued so the tests can poll for them with a timeout.
            messages.addAll(incomings);
        }
    }

    private Interconnect ic;
    private Client caller;

    @Before
    public void setUp() {
        JbbProperties properties = JbbProperties.getInstance();
        properties.setPropValue("specjbb.controller.port", "0");
        // A long period, so in the buffering test the note is expected only after an explicit
        // flushMessages.
        properties.setPropValue("specjbb.comm.messageBufferPeriod", "600000");
        // Buffering is set only for the client named buffered. The caller is not buffered, so its
        // sends to buffered arrive without a flush.
        properties.setMultiPropValue("specjbb.comm.messageBuffer", "buffered", "true");
        ic = InterconnectFactory.getMaster();
        caller = new Client("caller", "caller");
        ic.addLink(caller);
    }

    @After
    public void tearDown() {
        InterconnectFactory.shutdownAll();
        JbbProperties.reset();
    }

    private String askedBy(String target) {
        Response response = caller.getLink().sendRequest(target, 0, new Ping());
        // For example a Reply from the client with id "new" gives "new", and an error gives
        // "ErrorResponse".
        return response instanceof Reply ? ((Reply) response).by : response.getClass().getSimpleName();
    }

    @Test
    public void nameTakenAgainGoesToTheNewClientUntilItDeregisters() {
        Client old = new Client("svc", "old");
        Client replacement = new Client("svc", "new");
        // old takes the name svc through the interconnect; replacement then registers the same
        // name through caller's link and takes it over.
        ic.addLink(old);
        assertEquals("old", askedBy("svc"));
        caller.getLink().register(replacement);
        assertEquals("new", askedBy("svc"));
        // Deregistering the old client must not drop the name now held by replacement.
        old.getLink().deregister(old);
        assertEquals("new", askedBy("svc"));
        replacement.getLink().disable();
        // With replacement's link disabled nothing live holds svc, so the request ends in an
        // ErrorResponse.
        assertEquals("ErrorResponse", askedBy("svc"));
    }

    @Test
    public void unknownOrFailingTargetsAnswerWithErrors() {
        Client broken = new Client("broken", "broken");
        broken.broken = true;
        ic.addLink(broken);
        // An unregistered name yields an ErrorResponse instead of an exception.
        assertTrue(caller.getLink().sendRequest("nobody", 0, new Ping()) instanceof ErrorResponse);
        List<Response> responses = caller.getLink().sendRequest("broken", 0, Arrays.<Request>asList(new Ping(), new Ping()));
        assertEquals(2, responses.size());
        // A client that throws still gets one ErrorResponse per request in the batch.
        assertTrue(responses.get(0) instanceof ErrorResponse && responses.get(1) instanceof ErrorResponse);
    }

    @Test
    public void bufferedMessagesWaitForFlush() throws InterruptedException {
        Client buffered = new Client("buffered", "buffered");
        ic.addLink(buffered);
        buffered.getLink().sendMessage("caller", 0, new Note());
        // Nothing should arrive within 100 ms while the note sits in the sender's buffer.
        assertEquals(null, caller.messages.poll(100, TimeUnit.MILLISECONDS));
        buffered.getLink().flushMessages(0);
        assertTrue(caller.messages.poll(10, TimeUnit.SECONDS) instanceof Note);

        caller.getLink().sendMessage("buffered", 0, new Note());
        assertTrue(buffered.messages.poll(10, TimeUnit.SECONDS) instanceof Note);
    }

    @Test
    public void routerSendsEachBatchToTheNextTarget() {
        ic.addLink(new Client("t1", "t1"));
        ic.addLink(new Client("t2", "t2"));
        // The router is linked like any client and forwards to t1 and t2, so askedBy reports which
        // target answered.
        ic.addLink(new BalancedRoundRobinBatchRouter("router", new String[] {"t1", "t2"}));
        List<String> by = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            by.add(askedBy("router"));
        }
        // Four single-Ping batches alternate between the two targets.
        assertEquals(Arrays.asList("t1", "t2", "t1", "t2"), by);
    }
}
