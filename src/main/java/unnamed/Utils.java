package unnamed;

public class Utils {
    public static class Bytes {
        /**
         * Little-endian: data[offset] is the least significant byte.
         */
        public static int readInt(byte[] data, int offset) {
            // Bytes 01 00 00 00 at offset read as 1.
            return ByteUtils.LittleEndianUtils.readInt(data, offset);
        }
    }
}
