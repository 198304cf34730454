/*
 * Computes additive checksums over little-endian words, shorts in steps of 2 and ints in steps of
 * 4, each starting from a seed and truncated to its word size. The int form pads the array to a
 * multiple of 4 first so a trailing partial word reads its missing bytes as zero.
 */
package unnamed;

import android.util.Log;

import unnamed.ByteUtils.LittleEndianUtils;

public class CheckSumUtils {
    public static short checksumShort(byte[] data, int offset, int len) {
        return checksumShortWithSeed(data, offset, len, (short) 0);
    }

    public static short checksumShortWithSeed(byte[] data, int offset, int len, short preval) {
        Log.d("CheckSumUtils", "calcCheckSumShort() called with: data = [" + data + "], offset = [" + offset + "], " +
                "len = [" + len + "], preval = [" + preval + "]");

        // The sum is kept in a long, but only its low 16 bits survive the cast on return, so
        // results wrap modulo 65536.
        long sum = preval;

        // Each step reads index and index+1; with an odd len the last word takes one byte past
        // offset+len, and throws if that is past the array.
        for (int index = offset; index < offset + len; index += 2) {
            sum += LittleEndianUtils.readShort(data, index);
        }

        Log.d("CheckSumUtils", "calcCheckSumShort() returned: " + sum);
        return (short) sum;
    }

    public static int checksumInt(byte[] data, int offset, int len) {
        return checksumIntWithSeed(data, offset, len, 0);
    }

    public static int checksumIntWithSeed(byte[] data, int offset, int len, int preval) {
        // Padding happens only at the end of the whole array, so it helps only when offset+len
        // runs up to that end.
        byte[] alignData = ByteUtils.padToFourBytes(data);
        Log.d("CheckSumUtils", "calcCheckSumInt() called with: data = [" + data + "], offset = [" + offset + "], " +
                "len = [" + len + "], preval = [" + preval + "]");

        int sum = preval;

        // Sum is an int, so overflow wraps silently; a 5-byte buffer padded to 8 is summed as two
        // words, the second holding one real byte.
        for (int index = offset; index < offset + len; index += 4) {
            sum += LittleEndianUtils.readInt(alignData, index);
        }

        Log.d("CheckSumUtils", "calcCheckSumInt() returned: " + sum);
        return sum;
    }
}
