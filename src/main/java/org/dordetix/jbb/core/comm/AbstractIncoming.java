/*
 * Gives requests and messages shared defaults. They are not durable, and each of the four
 * unit-specific getTransaction overloads refuses the item with an UnsupportedOperationException
 * that names the item's class and the unit. A subclass overrides only the overload for the unit
 * that handles it.
 */
package org.dordetix.jbb.core.comm;

import javax.xml.bind.annotation.XmlTransient;

import org.dordetix.jbb.core.tx.Transaction;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.hq.HQ;
import org.dordetix.jbb.of.OrderFulfillment;
import org.dordetix.jbb.sm.SM;
import org.dordetix.jbb.sp.SP;

/**
 * Common base of requests and messages: transient by default, and handled
 * by no unit until a subclass overrides the getTransaction for its unit.
 */
@XmlTransient
abstract class AbstractIncoming extends AbstractTransportable implements Incoming {
    private static final long serialVersionUID = -4270375519263915307L;

    @Override
    public boolean isDurable() {
        return false;
    }

    @Override
    public Transaction getTransaction(SM element, TransactionContext ctx) {
        throw notHandledBy(element);
    }

    @Override
    public Transaction getTransaction(HQ element, TransactionContext ctx) {
        throw notHandledBy(element);
    }

    @Override
    public Transaction getTransaction(SP element, TransactionContext ctx) {
        throw notHandledBy(element);
    }

    @Override
    public Transaction getTransaction(OrderFulfillment element, TransactionContext ctx) {
        throw notHandledBy(element);
    }

    /**
     * Returns the exception rather than throwing it, so each caller writes its own throw statement
     * and needs no return value. A null element is named as "this unit" in the message.
     */
    private UnsupportedOperationException notHandledBy(Object element) {
        return new UnsupportedOperationException(getClass().getName() + " is not handled by "
                + (element == null ? "this unit" : element.getClass().getSimpleName()));
    }
}
