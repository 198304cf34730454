package unnamed;

/**
 * One part as the handshake's ota info describes it.
 */
public class OtaPartInfo {
    private final byte partId;
    private final int size;
    private final int offset;
    private final short checksum;

    /**
     * @param size     the part's length in bytes
     * @param offset   where the part starts among all parts of the update, in 512-byte sectors
     * @param checksum CheckSumUtils.checksumShort of the part zero-padded to whole sectors
     */
    public OtaPartInfo(byte partId, int size, int offset, short checksum) {
        // offset counts 512-byte sectors, so offset 2 means byte 1024 of the whole update.
        this.partId = partId;
        this.size = size;
        this.offset = offset;
        this.checksum = checksum;
    }

    public byte getPartId() {
        return partId;
    }

    public int getSize() {
        return size;
    }

    public int getOffset() {
        return offset;
    }

    public short getChecksum() {
        return checksum;
    }
}
