/*
 * Issues Long values from a plain long counter; the post-increment makes the first value 0, then
 * 1, 2 and so on.
 */
package org.dordetix.jbb.core.sequencer;

public class GrowingSequencer implements Sequencer<Long> {

    private long counter = 0;

    @Override
    public Long next() {
        return counter ++;
    }
}
