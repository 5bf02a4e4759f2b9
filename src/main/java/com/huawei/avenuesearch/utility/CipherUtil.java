/*
 * Draws non-negative ints from one shared SecureRandom by masking off the sign bit.
 */
package com.huawei.avenuesearch.utility;

import java.security.SecureRandom;

public class CipherUtil {
    private static final SecureRandom random = new SecureRandom();

    /**
     * A non-negative random int.
     */
    public static int randomInt() {
        return random.nextInt() & Integer.MAX_VALUE;
    }
}
