package org.dordetix.jbb.infra.states;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

/**
 * A state sent to an agent arrives as a copy; the agent tells a repeated state from a new one by
 * equality: same class, and for running, the same IR.
 */
public class StateTest {

    /**
     * A round trip through Java serialization yields a distinct object, as a state sent to an
     * agent would be.
     */
    private static State copy(State state) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(state);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            return (State) in.readObject();
        }
    }

    @Test
    public void copiesEqualTheirStateAndOnlyIt() throws Exception {
        // The two running states differ only by IR, so equality must compare it.
        State[] states = {new PreInitState(), new InitState(), new RunningState(100f), new RunningState(200f),
            new StoppedState(), new TerminatedState()};
        for (int i = 0; i < states.length; i++) {
            State copy = copy(states[i]);
            assertEquals(states[i], copy);
            // Equal objects must also hash alike, or hashed lookups would miss the copy.
            assertEquals(states[i].hashCode(), copy.hashCode());
            for (int j = 0; j < states.length; j++) {
                if (i != j) {
                    // A copy must differ from every other state, including the running state with
                    // the other IR.
                    assertNotEquals(states[j] + " vs " + copy, states[j], copy);
                }
            }
        }
    }
}
