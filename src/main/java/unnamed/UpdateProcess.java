package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import com.actions.ibluz.ota.updater.OTAUpdater;

/**
 * The parts of one update in sending order, cut into packages of OTAUpdater.PER_PACKAGE_SIZE bytes
 * (the last one zero-padded). Part offsets in the handshake's ota info count 512-byte sectors from
 * the first part. pid, vid and version come from the firmware part manager; an update of file parts
 * only sends 0, 0 and "0000".
 */
public class UpdateProcess {
    private final List<Byte> partIds = new ArrayList<>();
    private final HashMap<Byte, byte[]> paddedParts = new HashMap<>();
    private final HashMap<Byte, PartManager> managers = new HashMap<>();
    private final byte[] otaInfo;
    private short pid;
    private short vid;
    private String version = "0000";

    public UpdateProcess(List<PartManager> partManagers) {
        List<OtaPartInfo> infos = new ArrayList<>();
        int offset = 0;
        for (PartManager manager : partManagers) {
            // When several firmware managers are given, the last one's pid, vid and version are
            // the ones sent.
            if (manager instanceof FirmwarePartManager) {
                pid = ((FirmwarePartManager) manager).getPid();
                vid = ((FirmwarePartManager) manager).getVid();
                version = ((FirmwarePartManager) manager).getVersion();
            }
            for (byte partId : manager.getPartIds()) {
                byte[] data = manager.getPartData(partId);
                int sectors = SectorCalculator.sectorCount(data.length);
                // Padded to whole packages, so getPackageCount divides exactly and the last
                // package is always full length.
                byte[] padded = Arrays.copyOf(data, sectors * OTAUpdater.PER_PACKAGE_SIZE);
                partIds.add(partId);
                paddedParts.put(partId, padded);
                managers.put(partId, manager);
                // The info keeps the unpadded length, but the checksum covers the padded bytes,
                // padding included.
                infos.add(new OtaPartInfo(partId, data.length, offset, CheckSumUtils.checksumShort(padded, 0, padded.length)));
                // Advanced only after the info is added, so parts of 3 and 2 sectors get offsets 0
                // and 3.
                offset += sectors;
            }
        }
        // Built once after all parts, so every handshake carries the same list of all parts.
        otaInfo = OtaPacketBuilder.buildOtaInfo(infos);
    }

    public byte getFirstPartId() {
        // An update with no parts throws here.
        return partIds.get(0);
    }

    public byte getNextPartId(byte partId) {
        // The last part has no next one and throws; callers ask isLastPart first.
        return partIds.get(partIds.indexOf(partId) + 1);
    }

    public boolean isLastPart(byte partId) {
        return partIds.indexOf(partId) == partIds.size() - 1;
    }

    public int getPackageCount(byte partId) {
        return paddedParts.get(partId).length / OTAUpdater.PER_PACKAGE_SIZE;
    }

    /**
     * Package packageNum (from 0) of the part, wrapped by OtaPacketBuilder.buildShakePackage.
     */
    public byte[] getPackageData(byte partId, short packageNum) {
        int start = packageNum * OTAUpdater.PER_PACKAGE_SIZE;
        return OtaPacketBuilder.buildShakePackage(packageNum,
                Arrays.copyOfRange(paddedParts.get(partId), start, start + OTAUpdater.PER_PACKAGE_SIZE));
    }

    /**
     * The handshake of a part: the update's pid, vid and version, update code 1 when the part needs
     * a backup (else 0), the part id and the ota info of all parts.
     */
    public byte[] getShakeData(byte partId) {
        int updateCode = managers.get(partId).isNeedBackUp(partId) ? 1 : 0;
        return OtaPacketBuilder.buildShakeData(pid, vid, version, updateCode, partId, otaInfo);
    }

    /**
     * Drops the parts' bytes once the update is over; the process is not used afterwards.
     */
    public void reset() {
        // After this, getPackageCount and getPackageData find no part data.
        paddedParts.clear();
    }
}
