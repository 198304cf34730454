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
        for (Map.Entry<Byte, String> path : new TreeMap<>(paths).entrySet()) {
            try {
                parts.put(path.getKey(), readFile(path.getValue()));
            } catch (IOException e) {
                throw new IllegalArgumentException("read file " + path.getValue() + " fail", e);
            }
            Log.d("FilePartManager", "part " + path.getKey() + " from " + path.getValue());
        }
    }
}
