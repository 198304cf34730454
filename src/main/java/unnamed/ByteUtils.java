/*
 * Static helpers for byte arrays: joining and zero-padding buffers, hex and nibble text for logs,
 * ASCII char copies, and big- and little-endian reads and writes of shorts and ints. Callers pass
 * explicit offsets and counts, and no method checks them, so out-of-range values throw
 * ArrayIndexOutOfBoundsException.
 */
package unnamed;

import java.util.Locale;

public class ByteUtils {
    public static byte[] concat(byte[] buf1, byte[] buf2) {
        byte[] mergedBuf = new byte[buf1.length + buf2.length];
        System.arraycopy(buf1, 0, mergedBuf, 0, buf1.length);
        System.arraycopy(buf2, 0, mergedBuf, buf1.length, buf2.length);
        return mergedBuf;
    }

    public static byte[] padToFourBytes(byte[] buf) {
        int baseLen = buf.length;
        // Low two bits give the length mod 4; for example, length 5 gives bias 1 and the array
        // grows to 8, and the three extra bytes stay zero. A length already a multiple of 4,
        // including 0, is copied unchanged.
        int bias = baseLen & 3;
        if (bias != 0) {
            baseLen += 4 - bias;
        }
        byte[] newBuf = new byte[baseLen];
        System.arraycopy(buf, 0, newBuf, 0, buf.length);
        return newBuf;
    }

    public static String toHexString(byte[] b, int iLen) {
        char[] mChars = "0123456789ABCDEF".toCharArray();
        StringBuilder sb = new StringBuilder();
        for (int n = 0; n < iLen; n++) {
            // Masking with 0xFF before the shift keeps negative bytes from sign-extending, so 0x9C
            // maps to '9' then 'C'.
            sb.append(mChars[(b[n] & 0xFF) >> 4]);
            sb.append(mChars[b[n] & 0x0F]);
            sb.append(' ');
        }
        // trim removes only the trailing space, so bytes 0x01 0xAB become "01 AB"; iLen of 0 gives
        // an empty string.
        return sb.toString().trim().toUpperCase(Locale.US);
    }

    public static String toHexStringAt(byte[] b, int iLen, int offset) {
        char[] mChars = "0123456789ABCDEF".toCharArray();
        StringBuilder sb = new StringBuilder();
        // Reads bytes offset to offset+iLen-1, so the caller must make sure that range lies inside
        // b.
        for (int n = offset; n < offset + iLen; n++) {
            sb.append(mChars[(b[n] & 0xFF) >> 4]);
            sb.append(mChars[b[n] & 0x0F]);
            sb.append(' ');
        }
        return sb.toString().trim().toUpperCase(Locale.US);
    }

    public static <T> T requireNonNull(T object, String message) {
        if (object == null) {
            throw new NullPointerException(message);
        }
        return object;
    }

    public static class ByteStringUtils {
        public static short readShortBigEndian(byte[] b, int index) {
            // b[index] is the high byte: 0x12 then 0x34 reads as 0x1234, and values above 0x7FFF
            // wrap negative through the short cast.
            return (short) (((b[index] & 0xff) << 8) +
                    (b[index + 1] & 0xff));
        }

        public static char[] readChars(byte[] bytes, int offset, int count) {
            char[] chars = new char[count];
            int i = 0;
            // Each byte is widened straight to a char, so only values 0x00 to 0x7F come out as the
            // matching ASCII character.
            for (i = 0; i < count; i++) {
                chars[i] = (char) bytes[i + offset];
            }
            return chars;
        }

        public static void writeChars(byte[] b, int index, char[] chars) {
            int count = chars.length;
            for (int i = 0; i < count; i++) {
                // Keeps only the low 8 bits of each char, so text outside ISO-8859-1 is not kept
                // intact.
                b[index + i] = (byte) chars[i];
            }
        }

        public static String toNibbleString(byte[] bytes, int offset, int count) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < count; i++) {
                // Each nibble is appended as a decimal number, so 0x1A gives "110" and the string
                // has no fixed width per byte.
                String first = String.valueOf(bytes[i + offset] >> 4 & 0x0F);
                String second = String.valueOf(bytes[i + offset] & 0x0F);
                sb.append(first);
                sb.append(second);
            }
            return sb.toString();
        }
    }

    public static class LittleEndianUtils {

        public static int readInt(byte[] b) {
            return readInt(b, 0);
        }

        /**
         * Little-endian: b[index] is least significant.
         */
        public static int readInt(byte[] b, int index) {
            // For bytes 01 02 03 04 at index this returns 0x04030201; the top byte can make the
            // int negative.
            return ((b[index + 3] & 0xFF) << 24) +
                    ((b[index + 2] & 0xFF) << 16) +
                    ((b[index + 1] & 0xFF) << 8) +
                    ((b[index] & 0xFF) << 0);
        }

        public static short readShort(byte[] b) {
            return readShort(b, 0);
        }

        public static short readShort(byte[] b, int index) {
            return (short) (((b[index + 1] & 0xFF) << 8) +
                    ((b[index] & 0xFF) << 0));
        }

        public static void writeInt(byte[] b, int index, int value) {
            // Writes four bytes from index, least significant first, the exact inverse of readInt;
            // the increments change only the local copy of index.
            b[index++] = (byte) ((value >> 0) & 0xFF);
            b[index++] = (byte) ((value >> 8) & 0xFF);
            b[index++] = (byte) ((value >> 16) & 0xFF);
            b[index++] = (byte) ((value >> 24) & 0xFF);
        }

        public static void writeShort(byte[] b, int index, short value) {
            b[index++] = (byte) ((value >> 0) & 0xFF);
            b[index++] = (byte) ((value >> 8) & 0xFF);
        }
    }
}
