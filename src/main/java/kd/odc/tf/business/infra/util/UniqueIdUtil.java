/*
 * Builds short identifiers by joining the current time, a random per-load machine number, a
 * nanosecond part and a random factor into one decimal string, then re-encoding that string in
 * base 62.
 */
package kd.odc.tf.business.infra.util;

import java.math.BigInteger;
import java.security.SecureRandom;

public class UniqueIdUtil {

    private static final String BASE62 = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Chosen once when the class loads, in the range 0 to 999, so it always fits the three-digit
     * field in the format.
     */
    private static final int MACHINE_ID = RANDOM.nextInt(1000);

    public static String encodeBase62(String numberString) {
        BigInteger number = new BigInteger(numberString);
        StringBuilder sb = new StringBuilder();
        // Digits come out least significant first, so the result is reversed afterwards. An input
        // of 0 gives an empty string. For example, 62 yields remainder 0 and then 1, which
        // reverses to "10".
        while (number.compareTo(BigInteger.ZERO) > 0) {
            BigInteger[] divRem = number.divideAndRemainder(BigInteger.valueOf(62));
            number = divRem[0];
            sb.append(BASE62.charAt(divRem[1].intValue()));
        }
        return sb.reverse().toString();
    }

    public static String generateGlobalUniqueId() {

        long currentTimeMillis = System.currentTimeMillis();
        int nanoSecond = (int) (System.nanoTime() % 1000000);
        // Ranges from 0 to 9998 and is padded to four digits.
        int randomFactor = RANDOM.nextInt(9999);

        String uniqueIdRaw = String.format("%d%03d%06d%04d", currentTimeMillis, MACHINE_ID, nanoSecond, randomFactor);

        return encodeBase62(uniqueIdRaw);
    }
}
