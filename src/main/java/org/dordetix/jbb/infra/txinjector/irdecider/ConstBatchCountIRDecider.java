/*
 * Splits an input rate into the number of equal integer batches set in the constructor, then
 * appends any leftover as one extra, smaller batch.
 */
package org.dordetix.jbb.infra.txinjector.irdecider;

import java.util.ArrayList;
import java.util.List;

public class ConstBatchCountIRDecider implements IRDecider {

    private final int countBatches;

    public ConstBatchCountIRDecider(int countBatches) {
        this.countBatches = countBatches;
    }

    @Override
    public List<Integer> decide(int IR) {
        int batchSize = IR / countBatches;
        List<Integer> result = new ArrayList<Integer>();
        for (int c = 0; c < countBatches; c++) {
            result.add(batchSize);
        }
        // For IR 10 and 3 batches, batchSize is 3 and the remainder is 1, giving [3, 3, 3, 1]. A
        // remainder of zero adds no batch.
        int remainder = IR - batchSize * countBatches;
        if (remainder > 0) {
            result.add(remainder);
        }
        return result;
    }
}
