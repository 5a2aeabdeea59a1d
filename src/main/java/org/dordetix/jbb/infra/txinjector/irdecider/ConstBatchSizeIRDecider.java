/*
 * Splits an input rate into as many batches of the fixed constructor-given size as fit, plus one
 * smaller batch for whatever is left.
 */
package org.dordetix.jbb.infra.txinjector.irdecider;

import java.util.ArrayList;
import java.util.List;

public class ConstBatchSizeIRDecider implements IRDecider {

    private final int constBatchSize;

    public ConstBatchSizeIRDecider(int constBatchSize) {
        this.constBatchSize = constBatchSize;
    }

    @Override
    public List<Integer> decide(int IR) {
        int fullBatches = IR / constBatchSize;
        // For IR 10 and size 4 there are two full batches and a remainder of 2, giving [4, 4, 2].
        // A zero remainder adds nothing.
        int remBatchSize = IR - fullBatches * constBatchSize;
        List<Integer> result = new ArrayList<Integer>();
        for (int c = 0; c < fullBatches; c++) {
            result.add(constBatchSize);
        }
        if (remBatchSize > 0) {
            result.add(remBatchSize);
        }
        return result;
    }
}
