package org.dordetix.jbb.core.generator;

import java.util.Random;

/**
 * Random values for the generators; every value comes from the Random passed in, so output is
 * reproducible from the generator's seed.
 */
final class GeneratorUtil {

    static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    static final String DIGITS = "0123456789";

    private GeneratorUtil() {
    }

    /**
     * @return a value from min to max, both included
     */
    static int nextInt(Random random, int min, int max) {
        // For example, min 2 and max 4 give 2 + nextInt(3), that is 2 to 4. If max < min,
        // Random.nextInt throws.
        return min + random.nextInt(max - min + 1);
    }

    /**
     * @return a string of min to max characters, both included, drawn from the alphabet
     */
    static String nextString(Random random, int minChars, int maxChars, String alphabet) {
        char[] chars = new char[nextInt(random, minChars, maxChars)];
        for (int i = 0; i < chars.length; i++) {
            // One draw per character. The alphabet must not be empty.
            chars[i] = alphabet.charAt(random.nextInt(alphabet.length()));
        }
        return new String(chars);
    }
}
