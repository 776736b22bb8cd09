/*
 * Punycode helpers: the encoded ACE prefix, the bias adaptation step between code points, and the
 * mapping from a digit value to its basic code point.
 */
package app.idn;

import bytes.ByteSequence;
import util.Conversions;

public abstract class Punycode {
    public static final ByteSequence acePrefix;

    static {
        // Reads ByteSequence's static state before the prefix is encoded.
        ByteSequence empty = ByteSequence.EMPTY;
        acePrefix = Conversions.toByteSequence("xn--");
    }

    /**
     * Example: first false, delta 2000, numPoints 1 gives scaled 1000 and biased 2000. One loop
     * pass makes biased 57 and k 36, then 57*36/95 = 21, so the result is 57. A numPoints of 0
     * throws ArithmeticException.
     */
    public static int adaptBias(boolean first, int delta, int numPoints) {
        int scaled = first ? delta / 700 : delta / 2;
        int biased = scaled / numPoints + scaled;
        int k = 0;
        while (biased > 455) {
            biased /= 35;
            k += 36;
        }
        return ((biased * 36) / (biased + 38)) + k;
    }

    public static int digitToBasic(int digit) {
        // Digits 0 to 25 map to 97 to 122 ('a' to 'z'), 26 to 35 map to 48 to 57 ('0' to '9'), and
        // 36 or more throws.
        if (digit < 26) {
            return digit + 97;
        }
        if (digit < 36) {
            return digit + 22;
        }
        throw new IllegalStateException(("unexpected digit: " + digit).toString());
    }
}
