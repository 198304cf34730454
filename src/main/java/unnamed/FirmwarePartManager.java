package unnamed;

import android.util.Log;

import java.io.IOException;
import java.util.Arrays;

import com.actions.ibluz.ota.updater.UpdatePartConfig;

import unnamed.ByteUtils.ByteStringUtils;
import unnamed.ByteUtils.LittleEndianUtils;

/**
 * Parts 1 to 15 read from a firmware file. Layout (numbers little-endian):
 * <pre>
 * offset   size  field
 * 0        4     magic, the ASCII chars "FWPK"
 * 4        2     pid
 * 6        2     vid
 * 8        4     version, 4 ASCII chars, e.g. "1.01"
 * 12       1     part count n, 1 to 15
 * 13       3     reserved, 0
 * 16       8n    part table, per part: id (1 byte, 1 to 15, no id twice), reserved (3 bytes, 0),
 *                length in bytes (4)
 * 16+8n          the parts' bytes back to back in table order; the file ends with the last part
 * </pre>
 * Any other file makes the constructor throw.
 */
public class FirmwarePartManager extends PartManager {
    private final short pid;
    private final short vid;
    private final String version;

    public FirmwarePartManager(String path, UpdatePartConfig config) throws IOException {
        super(config);
        byte[] file = readFile(path);
        // Checks the length first, so the magic read never runs past a short file.
        if (file.length < 16 || !"FWPK".equals(String.valueOf(ByteStringUtils.readChars(file, 0, 4)))) {
            throw new IOException("not a firmware file");
        }
        pid = LittleEndianUtils.readShort(file, 4);
        vid = LittleEndianUtils.readShort(file, 6);
        version = String.valueOf(ByteStringUtils.readChars(file, 8, 4));
        // The byte is signed, so counts above 127 read as negative and fail the count < 1 check.
        int count = file[12];
        // Part data starts after the table, so 3 parts put the first part at 16 + 24 = 40.
        int off = 16 + count * 8;
        if (count < 1 || count > 15 || file.length < off) {
            throw new IOException("bad part count " + count);
        }
        for (int i = 0; i < count; i++) {
            byte id = file[16 + i * 8];
            int len = LittleEndianUtils.readInt(file, 16 + i * 8 + 4);
            // Comparing len with file.length - off catches a part running past the end without
            // overflowing off + len.
            if (id < 1 || id > 15 || parts.containsKey(id) || len < 0 || len > file.length - off) {
                throw new IOException("bad part " + id);
            }
            parts.put(id, Arrays.copyOfRange(file, off, off + len));
            off += len;
        }
        // Trailing bytes after the last part are rejected as well.
        if (off != file.length) {
            throw new IOException("firmware length mismatch");
        }
        Log.d("FirmwarePartManager", "pid " + pid + " vid " + vid + " version " + version + " parts " + parts.keySet());
    }

    public short getPid() {
        return pid;
    }

    public short getVid() {
        return vid;
    }

    /**
     * The firmware's 4-character version.
     */
    public String getVersion() {
        return version;
    }
}
