/*
 * Parses an XML part description into a FirmwareUpdate with the Simple XML Persister, then answers
 * lookups by part id. Each lookup scans the parts and uses the first one whose id matches. Missing
 * parts give defaults: false, 0, true, an empty list or null.
 */
package com.actions.ibluz.ota.updater;

import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

import unnamed.FirmwareFile;
import unnamed.FirmwareUpdate;
import unnamed.SubItem;

/**
 * 分区配置类
 */

public class UpdatePartConfig {
    /**
     * Set once by a constructor; every lookup below reads its parts list.
     */
    private FirmwareUpdate firmwareUpdate;

    /**
     * Parse errors from the Persister propagate to the caller.
     */
    public UpdatePartConfig(InputStream inputStream) throws Exception {
        Serializer serializer = new Persister();
        firmwareUpdate = serializer.read(FirmwareUpdate.class, inputStream);
    }

    public UpdatePartConfig(File xmlFile) throws Exception {
        Serializer serializer = new Persister();
        firmwareUpdate = serializer.read(FirmwareUpdate.class, xmlFile);
    }


    public boolean isValidFilePartId(int id) {
        // Ids 1 to 15 are rejected even if the XML lists them; for example 5 gives false, while 16
        // or 0 are valid only if a part with that id exists.
        if (id > 0 && id < 16) {
            return false;
        }
        for (FirmwareFile xmlPartConfig : this.firmwareUpdate.getParts()) {
            if (xmlPartConfig.getId() == (id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false if no part has this id.
     */
    public boolean isValidFilePartSize(int id, int size) {
        // The limit is inclusive: a file exactly equal to maxSize fills its part and is accepted.
        return findPart(id) != null && findPart(id).getSettings().getMaxSize() >= size;
    }

    public boolean isValidFilePart(int id, int size) {
        Log.d("UpdatePartConfig", "isValidFilePart() called with: partId = [" + id + "], size = [" + size + "]");
        return isValidFilePartId(id) && isValidFilePartSize(id, size);
    }

    public int getPartMaxSize(int id) {
        // Returns 0 when the part is missing.
        return findPart(id) != null ? findPart(id).getSettings().getMaxSize() : 0;
    }

    public boolean getPartNeedBackUp(int id) {
        // Defaults to true when the part is missing.
        return findPart(id) != null ? findPart(id).getSettings().isNeedBackUp() : true;
    }

    public List<String> getPartFileNames(int id) {
        List<String> fileNames = new ArrayList<>();

        // Gives an empty list when the part or its sub-items are missing.
        if (findPart(id) != null && findPart(id).getSubItems() != null) {
            for (SubItem xmlPartSub : findPart(id).getSubItems()) {
                fileNames.add(xmlPartSub.getName());
            }
        }
        return fileNames;
    }

    /**
     * Returns the first part with a matching id, or null.
     */
    private FirmwareFile findPart(int id) {
        FirmwareFile file = null;
        for (FirmwareFile xmlPartConfig : this.firmwareUpdate.getParts()) {
            if (xmlPartConfig.getId() == (id)) {
                file = xmlPartConfig;
                break;
            }
        }
        return file;
    }

    /**
     * Returns null when no part has this id.
     */
    public String getPartDescriptionById(int id) {
        String name = null;
        for (FirmwareFile xmlPartConfig : this.firmwareUpdate.getParts()) {
            if (xmlPartConfig.getId() == (id)) {
                name = xmlPartConfig.getDescription();
                break;
            }
        }
        return name;
    }


}
