package org.dordetix.jbb.infra;

/**
 * Cleans the heap between run phases.
 */
public final class GC {

    private GC() {
    }

    /**
     * Runs the collector until the used heap stops falling, at most a few times.
     */
    public static void forceGC() {
        Runtime rt = Runtime.getRuntime();
        // Starting at the maximum means the first pass can never stop the loop.
        long used = Long.MAX_VALUE;
        for (int i = 0; i < 5; i++) {
            System.gc();
            long nowUsed = rt.totalMemory() - rt.freeMemory();
            // Stop as soon as a pass frees nothing more than the previous one. There are five
            // passes at most.
            if (nowUsed >= used) {
                break;
            }
            used = nowUsed;
        }
    }
}
