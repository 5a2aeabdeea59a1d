/*
 * ExecutionHandler that ignores both the tier and the incoming message and answers every call with
 * a new NullResponse.
 */
package org.dordetix.jbb.core.threadpools;

import org.dordetix.jbb.core.ExecutionHandler;
import org.dordetix.jbb.core.comm.Incoming;
import org.dordetix.jbb.core.comm.Outgoing;
import org.dordetix.jbb.core.tx.response.NullResponse;

public class DummyExecutionHandler implements ExecutionHandler {
    @Override
    public Outgoing execute(int tier, Incoming incoming) {
        return new NullResponse();
    }
}
