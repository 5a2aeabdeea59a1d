/*
 * Unlike the class-only equality of AbstractState, two RunningStates are equal only when their
 * injection rates also match.
 */
package org.dordetix.jbb.infra.states;

/**
 * State of an agent running at the given injection rate.
 */
public class RunningState extends AbstractState {
    private static final long serialVersionUID = -2960419322306911871L;

    private final float ir;

    public RunningState(float ir) {
        this.ir = ir;
    }

    public float getIR() {
        return ir;
    }

    @Override
    public boolean equals(Object obj) {
        // super.equals has already matched the classes, so the cast cannot fail; Float.compare
        // treats NaN as equal to NaN and 0.0f as unequal to -0.0f.
        return super.equals(obj) && Float.compare(((RunningState) obj).ir, ir) == 0;
    }

    @Override
    public int hashCode() {
        // Float.hashCode agrees with Float.compare equality.
        return 31 * super.hashCode() + Float.hashCode(ir);
    }

    @Override
    public String toString() {
        return "Running (IR = " + ir + ")";
    }
}
