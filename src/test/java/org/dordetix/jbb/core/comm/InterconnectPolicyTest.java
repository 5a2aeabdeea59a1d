/*
 * For every transport selection policy, starts a fresh master interconnect, links two clients and
 * sends a ParametersSetRequest and a DrawCreditRequest from caller to client, each of which must
 * come back as the expected response type. Interconnects and properties are torn down at the end
 * of each iteration so the next policy starts clean; the @After repeats this when an iteration
 * fails midway.
 */
package org.dordetix.jbb.core.comm;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.dordetix.jbb.core.comm.policy.TransportSelectionPolicyType;
import org.dordetix.jbb.core.tx.response.OkResponse;
import org.dordetix.jbb.hq.tx.request.DrawCreditRequest;
import org.dordetix.jbb.infra.request.ParametersSetRequest;
import org.dordetix.jbb.infra.validation.ValidationResult;
import org.dordetix.jbb.infra.validation.response.ValidationResponse;
import org.dordetix.jbb.util.JbbProperties;
import org.junit.After;
import org.junit.Test;

/**
 * Every policy carries an infrastructure exchange and a business one between two clients of one
 * interconnect, whatever transports it picks for them.
 */
public class InterconnectPolicyTest {

    /** Answers infrastructure requests with a validation response, the others with OK. */
    static class Client extends AbstractConnectionClient {
        Client(String name) {
            super(name);
        }

        @Override
        public List<Response> handle(String fromLink, List<Request> requests, int currentTier, int targetTier) {
            List<Response> responses = new ArrayList<>();
            for (Request request : requests) {
                // Each request kind gets a distinct response type, so a mixed-up answer fails the
                // checks below.
                responses.add(request instanceof ParametersSetRequest ? new ValidationResponse(ValidationResult.PASSED) : new OkResponse());
            }
            return responses;
        }

        @Override
        public void handleMessage(String fromLink, List<Message> incomings, int currentTier, int targetTier) {
        }
    }

    @After
    public void tearDown() {
        InterconnectFactory.shutdownAll();
        JbbProperties.reset();
    }

    @Test
    public void everyPolicyCarriesInfrastructureAndBusinessExchanges() {
        for (TransportSelectionPolicyType type : TransportSelectionPolicyType.values()) {
            JbbProperties properties = JbbProperties.getInstance();
            properties.setPropValue("specjbb.controller.port", "0");
            properties.setPropValue("specjbb.comm.transportSelectionPolicy", type.name());
            Interconnect ic = InterconnectFactory.getMaster();
            // BALANCED gives this pair XML in both directions.
            Client caller = new Client("caller");
            ic.addLink(caller);
            ic.addLink(new Client("client"));
            // The request carries the current properties object, set with this iteration's policy.
            Response infra = caller.getLink().sendRequest("client", 0, new ParametersSetRequest(properties));
            // The cast doubles as a type check: any other response fails with a
            // ClassCastException. The policy name labels the failure.
            assertEquals(type.name(), ValidationResult.PASSED, ((ValidationResponse) infra).getResult());
            Response business = caller.getLink().sendRequest("client", 0, new DrawCreditRequest(1L, BigDecimal.ONE));
            // Exact class comparison, so an ErrorResponse or any other type fails.
            assertEquals(type.name(), OkResponse.class, business.getClass());
            // Reset inside the loop so the next policy is read into a fresh singleton and master
            // interconnect.
            InterconnectFactory.shutdownAll();
            JbbProperties.reset();
        }
    }
}
