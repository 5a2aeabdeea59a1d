/*
 * Defines a request holding a list of Parts, a second request class of the same shape, and a
 * response holding a long, and checks the equality the abstract request and response classes give
 * them. Part declares no equals, so equal Orders show comparison by field content; seen is
 * transient and set on only one Order.
 */
package org.dordetix.jbb.core.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Requests and responses are equal by the content they carry, not by identity or declared
 * equals of what they hold, and never equal to another type with the same content.
 */
public class TransportableEqualityTest {

    static class Part {
        final String name;

        Part(String name) {
            this.name = name;
        }
    }

    static class Order extends AbstractRequest {
        private static final long serialVersionUID = 1L;
        final List<Part> parts;
        transient int seen;

        Order(String... parts) {
            this.parts = new ArrayList<>();
            for (String p : parts) {
                this.parts.add(new Part(p));
            }
        }
    }

    static class Quote extends AbstractRequest {
        private static final long serialVersionUID = 1L;
        final List<Part> parts;

        Quote(String... parts) {
            this.parts = new ArrayList<>();
            for (String p : parts) {
                this.parts.add(new Part(p));
            }
        }
    }

    static class Receipt extends AbstractResponse {
        private static final long serialVersionUID = 1L;
        final long total;

        Receipt(long total) {
            this.total = total;
        }
    }

    @Test
    public void equalByContent() {
        Order a = new Order("x", "y");
        Order b = new Order("x", "y");
        // seen is transient and differs, yet equality and hash still hold, so transient fields
        // take no part.
        b.seen = 3;
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        // The same parts in reverse order are not equal: the list is compared in order.
        assertFalse(a.equals(new Order("y", "x")));
        // Quote carries identical content but is another class, so it is not equal.
        assertFalse(a.equals(new Quote("x", "y")));
        assertEquals(new Receipt(5), new Receipt(5));
        assertFalse(new Receipt(5).equals(new Receipt(6)));
    }
}
