package unnamed;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import com.actions.ibluz.ota.updater.UpdatePartConfig;

/**
 * A source of update parts: the part ids it holds, in sending order, and each part's bytes.
 */
public abstract class PartManager {
    /**
     * Insertion order is the sending order that getPartIds reports.
     */
    protected final LinkedHashMap<Byte, byte[]> parts = new LinkedHashMap<>();
    private final UpdatePartConfig config;

    protected PartManager(UpdatePartConfig config) {
        this.config = config;
    }

    public List<Byte> getPartIds() {
        // Returns a copy, so callers cannot change the stored ids.
        return new ArrayList<>(parts.keySet());
    }

    public byte[] getPartData(byte partId) {
        // Null for an id this manager does not hold.
        return parts.get(partId);
    }

    /**
     * Whether the device should back the part up before writing it, as the config says (parts it
     * does not list need a backup). Sent as the handshake's update code.
     */
    public boolean isNeedBackUp(byte partId) {
        return config.getPartNeedBackUp(partId);
    }

    protected static byte[] readFile(String path) throws IOException {
        RandomAccessFile file = new RandomAccessFile(path, "r");
        try {
            // The whole file is held in memory. The int cast limits files to under 2 GiB.
            byte[] data = new byte[(int) file.length()];
            file.readFully(data);
            return data;
        } finally {
            // Closes the file even when the read fails.
            file.close();
        }
    }
}
