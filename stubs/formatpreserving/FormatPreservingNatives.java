/*
 * Stand-in for the beacon SDK's native libraries format-preserving-16bits-lib and
 * format-preserving-24bits-lib, which are not in the tree and whose cipher nothing in it shows.
 * The key's hex is read for real; decryption always answers -1, "not decodable", so encrypted
 * beacons are ranged but never match a configured beacon id.
 */
package formatpreserving;

public class FormatPreservingNatives {

    /**
     * Reads up to b.length bytes from the hex string s, e.g. "0a1B" gives {0x0a, 0x1b}; bytes past
     * the end of s stay as they are.
     */
    public static void hex2bin(String s, byte[] b) {
        for (int i = 0; i < b.length && 2 * i + 1 < s.length(); i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
    }

    public static long decrypt16Bits(byte[] key, int round, int cip, long eventTime) {
        return -1;
    }

    public static long decrypt24Bits(byte[] key, int round, int cip, long eventTime) {
        return -1;
    }
}
