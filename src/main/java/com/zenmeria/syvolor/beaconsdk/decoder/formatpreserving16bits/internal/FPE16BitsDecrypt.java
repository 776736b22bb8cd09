/*
 * Decrypts a 16-bit ciphertext through the native FormatPreservingNatives calls, using a
 * day-aligned time base. decrypt rounds the event time down to a whole day in seconds. While the
 * native call returns -1, it retries with the previous day and then the next day.
 */
package com.zenmeria.syvolor.beaconsdk.decoder.formatpreserving16bits.internal;

import formatpreserving.FormatPreservingNatives;

public class FPE16BitsDecrypt {

    // The native library format-preserving-16bits-lib is the stand-in FormatPreservingNatives.

    private static long SECOND_PER_DAY = 24 * 60 * 60;

    /**
     * Example: 90000 % 86400 = 3600, so 90000 becomes 86400, the start of that day counted in
     * seconds.
     */
    private static long roundTimestampToMidnight(long timestamp) {
        return timestamp - (timestamp % SECOND_PER_DAY);
    }

    public static void hex2bin(String s, byte[] b) {
        FormatPreservingNatives.hex2bin(s, b);
    }

    public static long nativeDecrypt16Bits(byte[] key, int round, int cip, long eventTime) {
        return FormatPreservingNatives.decrypt16Bits(key, round, cip, eventTime);
    }

    private static long nativeDecrypt(byte[] key, int round, int cip, long eventTime) {
        return nativeDecrypt16Bits(key, round, cip, eventTime);
    }

    /**
     * The first result other than -1 wins; -1 comes back only when all three attempts return -1.
     */
    public static long decrypt(byte[] decryptionKey, int round, int cip, long eventTime) {
        long ret = -1;
		// Attempt #1 for starting from 00:00:00
        ret = nativeDecrypt(decryptionKey, round, cip, roundTimestampToMidnight(eventTime));
        if (ret == -1) {
            // Attempt #2 for ending at 00:00:00
            ret = nativeDecrypt(decryptionKey, round, cip, roundTimestampToMidnight(eventTime) - SECOND_PER_DAY);
            if (ret == -1) {
                // Attempt #3 for ending at the next day 00:00:00  
                ret = nativeDecrypt(decryptionKey, round, cip, roundTimestampToMidnight(eventTime) + SECOND_PER_DAY);
            }
        }
        return ret;
    }



}
