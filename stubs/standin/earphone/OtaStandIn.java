package standin.earphone;

import java.util.Arrays;
import java.util.HashMap;

import unnamed.ByteUtils;
import unnamed.ByteUtils.ByteStringUtils;
import unnamed.ByteUtils.LittleEndianUtils;
import unnamed.CheckSumUtils;
import unnamed.OtaPacketBuilder;

/**
 * Stand-in for the earphone's OTA side (a device, so a plain stand-in): takes the packets that
 * com.actions.ibluz.ota.updater.OTAUpdater sends (OtaPacketBuilder.buildPacket format) and answers
 * queries with a packet of the same id and key type 5 (0x41xx):
 * <pre>
 * 0x5170 version query   -> PID(2) VID(2) version(4 chars) reserved(4)
 * 0x5370 handshake       checks the shake data's checksum (bad: state 0), pid / vid (state 4 when
 *                        they differ; 0 and 0, an update of file parts only, match any device),
 *                        the size of all parts (state 3 when over maxSize), else state 2 (ready):
 *                        takes the part id and its package count from the ota info
 * 0x5172 shake status    -> state(1) reserved(1) buffer length 512(2) part checksum(4) part id(1) 0(7)
 * 0x5371 data package    kept when its checksum is right and it is the next one expected
 * 0x5171 machine state   -> PID VID version, package number(2), part id(1), state(1): 1 = package N
 *                        received, 0 = send package N (first package, or the last one was bad),
 *                        2 = complete (after finish), 3 = checksum error (see checksumError)
 * 0x5374 finish          complete
 * 0x5372 confirm reboot, 0x5373 reset, 0x5375 vram: remembered
 * </pre>
 * Numbers are little-endian. Other packets get no answer.
 */
public class OtaStandIn {
    public short pid = 1;
    public short vid = 2;
    public String version = "1.00";
    /** Largest update (all parts in whole 512-byte sectors) the device takes. */
    public int maxSize = 1 << 20;
    /** Number of a package to spoil on arrival (as a bad link would), once; -1 for none. */
    public int corruptPackage = -1;
    /** Answers the next machine state query with 3 (package checksum error) and drops the transfer, once. */
    public boolean checksumError;
    /** Received parts by id, zero-padded to whole packages. */
    public final HashMap<Byte, byte[]> parts = new HashMap<>();
    public int shakeState;
    public byte partId;
    public int packageCount;
    public int lastGoodPackage = -1;
    public boolean lastPackageBad;
    public int badPackages;
    public boolean complete;
    public boolean rebootConfirmed;
    public boolean reset;
    public byte[] vram;
    private short partChecksum;

    public synchronized byte[] onPacket(byte[] packet) {
        if (packet == null || packet.length < 16 || packet[0] != 0x01 || packet[1] != (byte) 0xfe) {
            return null;
        }
        int key = ByteStringUtils.readShortBigEndian(packet, 4) & 0xffff;
        int length = Math.min(LittleEndianUtils.readShort(packet, 6) & 0xffff, packet.length);
        byte[] data = Arrays.copyOfRange(packet, 16, Math.max(16, length));
        switch (key) {
            case 0x5170:
                return answer(key, ByteUtils.concat(ids(), new byte[4]));
            case 0x5370:
                shake(data);
                return null;
            case 0x5172:
                byte[] shake = new byte[16];
                shake[0] = (byte) shakeState;
                LittleEndianUtils.writeShort(shake, 2, (short) 512);
                LittleEndianUtils.writeInt(shake, 4, partChecksum & 0xffff);
                shake[8] = partId;
                return answer(key, shake);
            case 0x5371:
                receive(data);
                return null;
            case 0x5171:
                byte[] state = ByteUtils.concat(ids(), new byte[4]);
                boolean send = !complete && (lastGoodPackage < 0 || lastPackageBad);
                LittleEndianUtils.writeShort(state, 8, (short) (send ? lastGoodPackage + 1 : lastGoodPackage));
                state[10] = partId;
                state[11] = (byte) (checksumError ? 3 : complete ? 2 : send ? 0 : 1);
                if (checksumError) {
                    checksumError = false;
                    shakeState = 0;
                }
                return answer(key, state);
            case 0x5374:
                complete = true;
                return null;
            case 0x5372:
                rebootConfirmed = true;
                return null;
            case 0x5373:
                reset = true;
                return null;
            case 0x5375:
                vram = data;
                return null;
            default:
                return null;
        }
    }

    private byte[] answer(int key, byte[] data) {
        return OtaPacketBuilder.buildPacket(0x4100 | (key & 0xff), 0, 0, data);
    }

    private byte[] ids() {
        byte[] ids = new byte[8];
        LittleEndianUtils.writeShort(ids, 0, pid);
        LittleEndianUtils.writeShort(ids, 2, vid);
        ByteStringUtils.writeChars(ids, 4, version.toCharArray());
        return ids;
    }

    /**
     * Shake data: checksum(2) reserved(2) pid(2) vid(2) version(4) update code(4) reserved(2)
     * part id(1) reserved(1), then the ota info: count(1) reserved(1) and per part 1(1) id(1)
     * sectors(2) offset(4) checksum(2).
     */
    private void shake(byte[] d) {
        int len = d.length < 22 ? Integer.MAX_VALUE : 22 + (d[20] & 0xff) * 10;
        if (d.length < len || LittleEndianUtils.readShort(d, 0) != CheckSumUtils.checksumShort(d, 2, len - 2)) {
            shakeState = 0;
            return;
        }
        short shakePid = LittleEndianUtils.readShort(d, 4);
        short shakeVid = LittleEndianUtils.readShort(d, 6);
        partId = d[18];
        int sectors = 0;
        for (int e = 22; e < len; e += 10) {
            int partSectors = LittleEndianUtils.readShort(d, e + 2) & 0xffff;
            sectors += partSectors;
            if (d[e + 1] == partId) {
                packageCount = partSectors;
                partChecksum = LittleEndianUtils.readShort(d, e + 8);
            }
        }
        if ((shakePid != 0 || shakeVid != 0) && (shakePid != pid || shakeVid != vid)) {
            shakeState = 4;
        } else if (sectors * 512 > maxSize) {
            shakeState = 3;
        } else {
            shakeState = 2;
            parts.put(partId, new byte[packageCount * 512]);
            lastGoodPackage = -1;
            lastPackageBad = false;
            complete = false;
        }
    }

    /**
     * Package: checksum(2) of the 514 bytes after it, package number(2), data(512).
     */
    private void receive(byte[] d) {
        if (shakeState != 2 || d.length < 516) {
            return;
        }
        short num = LittleEndianUtils.readShort(d, 2);
        if (num == corruptPackage) {
            d[4] ^= 0x55;
            corruptPackage = -1;
        }
        if (LittleEndianUtils.readShort(d, 0) == CheckSumUtils.checksumShort(d, 2, 514)
                && num == lastGoodPackage + 1 && num < packageCount) {
            System.arraycopy(d, 4, parts.get(partId), num * 512, 512);
            lastGoodPackage = num;
            lastPackageBad = false;
        } else {
            lastPackageBad = true;
            badPackages++;
        }
    }
}
