/*
 * Builds byte packets for a firmware update exchange. buildPacket frames a key and two ints with
 * optional data into a 4-byte-aligned buffer; buildOtaInfo lists parts with their sector counts,
 * offsets and checksums; buildShakeData prepends device and version fields to that list and stores
 * a short checksum; buildShakePackage adds a packet ID and a checksum over a fixed 514 bytes.
 * Checksums are written last, at offset 0, after the bytes they cover are in place.
 */
package unnamed;

import android.util.Log;

import java.util.List;

import unnamed.ByteUtils.ByteStringUtils;
import unnamed.ByteUtils.LittleEndianUtils;

public class OtaPacketBuilder {
    public static boolean isValidHead(int head) {
        // 0x1fe equals bytes 0x01 then 0xfe read big-endian, matching the head written in
        // buildPacket.
        return head == 0x1fe;
    }

    public static boolean isValidKey(int key) {
        // Only the high byte is checked, so keys 0x41xx and 0x52xx pass, including those built for
        // type 5.
        int k = key & 0xff00;
        return k == 0x4100 || k == 0x5200;
    }

    public static int buildKey(int type, int id) {
        // Stays -1 when the type is unknown or the id is out of range for it; for example, type 3
        // with id 0x80 gives 0x5180.
        int key = -1;
        switch (type) {
            case 1:
                if (id >= 24 && id <= 33) {
                    key = 0x5000 + id;
                }
                break;
            case 2:
                if (id >= 0 && id <= 9 || id >= 50 && id <= 59) {
                    key = 0x4300 + id;
                }
                break;
            case 3:
                if (id >= 0x70 && id <= 0xbf) {
                    key = 0x5100 + id;
                }
                break;
            case 4:
                if (id >= 0x70 && id <= 0xbf) {
                    key = 0x5300 + id;
                }
                break;
            case 5:
                if (id >= 0x70 && id <= 0xbf) {
                    key = 0x4100 + id;
                }
                break;
            default:
                break;
        }
        return key;
    }

    //buffer  head check add key len
    public static byte[] buildPacket(int key, int data1, int data2, byte[] data) {
        // Sixteen header bytes plus data, rounded up to 4: 5 data bytes give 21, then 24; null
        // data leaves 16.
        int baseLen = 16;
        if (data != null) {
            baseLen += data.length;
            int bias = baseLen & 3;
            if (bias != 0) {
                baseLen += 4 - bias;
            }
        }
        byte[] buffer = new byte[baseLen];

        //four bytes align
        //head

        buffer[0] = (byte) 0x01;
        // Head bytes 0x01 0xfe; bytes 2 and 3 are left zero for the check field.
        buffer[1] = (byte) 0xfe;

        //check
        int offset = 2 + 2;
        //key
        buffer[offset++] = (byte) ((key >> 8) & 0xff);
        buffer[offset++] = (byte) (key & 0xff);
        //len
        buffer[offset++] = (byte) (baseLen & 0xff);
        buffer[offset++] = (byte) ((baseLen >> 8) & 0xff);
        //data1
        ByteUtils.LittleEndianUtils.writeInt(buffer, offset, data1);
        offset += 4;
        //data2
        ByteUtils.LittleEndianUtils.writeInt(buffer, offset, data2);
        offset += 4;

        if (data != null) {
            System.arraycopy(data, 0, buffer, offset, data.length);
        }

        return buffer;
    }

    public static byte[] buildOtaInfo(List<OtaPartInfo> partInfoList) {
        // Two leading bytes, count and reserved, then 10 bytes per part; the count is cast to a
        // byte.
        byte[] otaInfo = new byte[partInfoList.size() * 10 + 2];
        int index = 0;
        otaInfo[index] = (byte) partInfoList.size();
        index++;
        index++;//预留字节

        for (OtaPartInfo partInfo : partInfoList) {
            Log.i("OTAData", "initOtaInfo:  partId " + partInfo.getPartId());
            // Each part entry: a fixed 1, part ID, sector count, offset low 16 bits, 2 bytes for
            // the high half left zero, checksum.
            otaInfo[index++] = (byte) 1;
            otaInfo[index++] = partInfo.getPartId();

            // A 1000-byte part gives 2 sectors.
            LittleEndianUtils.writeShort(otaInfo, index, SectorCalculator.sectorCount(partInfo.getSize()));
            index += 2;

            // Only the low 16 bits of the offset fit here; the higher half stays zero.
            LittleEndianUtils.writeShort(otaInfo, index, (short) partInfo.getOffset());
            index += 2;
            index += 2;//高2字节

            LittleEndianUtils.writeShort(otaInfo, index, partInfo.getChecksum());
            index += 2;

        }

        Log.d("OTAData", "encodeShakePartData() returned: length :" + otaInfo.length + "  " + ByteUtils.toHexString(otaInfo, otaInfo.length));
        return otaInfo;
    }

    public static byte[] buildShakeData(short pid, short vid, String versionName, int updateCode, byte partId, byte[] otaInfo) {
        Log.d("OTAData", "encodeShakeData() called with: pid = [" + pid + "], vid = [" + vid + "], versionName = [" + versionName + "], updateCode = [" + updateCode + "], partId = [" + partId + "], otaInfo = [" + otaInfo + "]");
        // Twenty fixed bytes: checksum, 2 reserved, pid, vid, a 4-byte version field, update code,
        // 2 reserved, part ID, 1 reserved.
        byte[] buf = new byte[20];
        int index = 0;
        index += 2;//checksum
        index += 2;
        LittleEndianUtils.writeShort(buf, index, pid);
        index += 2;
        LittleEndianUtils.writeShort(buf, index, vid);
        index += 2;

        // versionName must have at most 4 chars; longer text spills into the update code field.
        ByteStringUtils.writeChars(buf, index, versionName.toCharArray());
        index += 4;//2+2

        LittleEndianUtils.writeInt(buf, index, updateCode);
        index += 4;

        //保留位
        LittleEndianUtils.writeShort(buf, index, (short) 0);
        index += 2;

        buf[index] = partId;
        index++;
        //保留位
        index++;

        // The otaInfo list follows the 20-byte block, so it is covered by the checksum below.
        buf = ByteUtils.concat(buf, otaInfo);
        //计算校验和
        LittleEndianUtils.writeShort(buf, 0, CheckSumUtils.checksumShort(buf, 2, buf.length - 2));
        Log.d("OTAData", "getShakeData() returned: " + ByteUtils.toHexString(buf, buf.length));
        return buf;
    }

    public static byte[] buildShakePackage(short packetID, byte[] shakeData) {
        // Four-byte prefix: checksum then packet ID, ahead of the shake data.
        byte[] shakePackageWrapper = new byte[4];
        int index = 0;
        index++;
        index++;

        LittleEndianUtils.writeShort(shakePackageWrapper, index, packetID);
        index += 2;
        shakePackageWrapper = ByteUtils.concat(shakePackageWrapper, shakeData);

        // Sums a fixed 514 bytes from offset 2, so shakeData must be at least 512 bytes long or
        // the read runs off the array.
        LittleEndianUtils.writeShort(shakePackageWrapper, 0, CheckSumUtils.checksumShort(shakePackageWrapper, 2, 514));

        return shakePackageWrapper;
    }
}
