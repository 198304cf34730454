package unnamed;

import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import com.actions.ibluz.ota.updater.UpdatePartConfig;

/**
 * One part per file, keyed by part id. The files were already checked against the config by
 * Update.Builder; they are sent in ascending id order.
 */
public class FilePartManager extends PartManager {

    public FilePartManager(HashMap<Byte, String> paths, UpdatePartConfig config) {
        super(config);
        // TreeMap orders the ids ascending, and parts keeps that order. Byte compares signed, so
        // ids above 127 sort first.
        for (Map.Entry<Byte, String> entry : new TreeMap<>(paths).entrySet()) {
            try {
                parts.put(entry.getKey(), readFile(entry.getValue()));
            } catch (IOException e) {
                // An unreadable file fails construction, with the IOException as the cause.
                throw new IllegalArgumentException("read file " + entry.getValue() + " fail", e);
            }
            Log.d("FilePartManager", "part " + entry.getKey() + " from " + entry.getValue());
        }
    }
}
