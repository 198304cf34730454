/*
 * Converts a byte count to 512-byte sectors, rounding up, so 1000 bytes give 2.
 */
package unnamed;

public class SectorCalculator {
    public SectorCalculator() {
    }

    public static short sectorCount(int fileSize) {
        return (short) Math.ceil(fileSize / 512.0);
    }

}
