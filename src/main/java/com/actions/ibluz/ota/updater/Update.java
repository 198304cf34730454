/*
 * Holds a listener and an ordered list of PartManagers for OTAUpdater.startUpdate, and reports the
 * firmware version if a firmware part is present. Builder collects a firmware path, per-part-id
 * file paths and extra PartManagers. build checks each file against an UpdatePartConfig, which
 * must be set before building, and orders the parts as firmware first, then one FilePartManager
 * for all files, then the extras.
 */
package com.actions.ibluz.ota.updater;

import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.ByteUtils;
import unnamed.FilePartManager;
import unnamed.FirmwarePartManager;
import unnamed.PartManager;

/**
 * 升级模型类
 */
public final class Update {
    /**
     * 普通分区
     */
    public static final String NORMAL_PART = "普通分区";

    private final OnUpdateListener listener;
    private final List<PartManager> partManagers;


    public Update(OnUpdateListener listener, List<PartManager> partManagers) {
        this.listener = listener;
        this.partManagers = partManagers;
    }

    /**
     * 将获取的升级文件版本号返回
     */
    public String getFileVersion() {
        // The first FirmwarePartManager in list order supplies the version; if there is none, the
        // NORMAL_PART text is returned.
        for (PartManager partManager : partManagers) {
            if (partManager instanceof FirmwarePartManager) {
                return ((FirmwarePartManager) partManager).getVersion();
            }
        }
        return NORMAL_PART;
    }

    public OnUpdateListener getListener() {
        return listener;
    }

    public List<PartManager> getPartManagers() {
        return partManagers;
    }


    public static class Builder {
        /**
         * Keyed by part id, so a second addFile call with the same id replaces the earlier path.
         */
        private HashMap<Byte,String> filePaths = new HashMap<>();

        private String firmwarePath;

        private OnUpdateListener listener;

        private List<PartManager> partManagers = new ArrayList<>();
        /**
         * Added after the firmware and file parts in build, in the order they were added.
         */
        private List<PartManager> extraPartManagers = new ArrayList<>();


        private UpdatePartConfig partConfig;


        /**
         * 初始化固件升级类
         *
         * @param firmwarePath 升级的固件路径
         * @return builder
         */
        public Builder addFirmware(String firmwarePath) {
            // The file must exist when this is called; a later call replaces the stored path.
            ByteUtils.requireNonNull(firmwarePath, "firmwarePath ==null");
            File file = new File(firmwarePath);
            if (file.exists()) {
                this.firmwarePath = firmwarePath;
            } else {
                throw new IllegalArgumentException("firmware not exists");
            }
            return this;
        }

        /**
         * 设置升级接口
         *
         * @param listener 接口内容
         * @return builder
         */
        public Builder listener(OnUpdateListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * 增加升级分区
         *
         * @param partManager 分区信息
         * @return builder
         */
        public Builder addPartManager(PartManager partManager) {
            extraPartManagers.add(ByteUtils.requireNonNull(partManager, "partManager == null"));
            return this;
        }


        /**
         * 增加需要升级的文件
         *
         * @param partId   需要升级的分区 id
         * @param filePath 文件的绝对路径
         * @return builder
         */

        public Builder addFile(byte partId, String filePath) {
            ByteUtils.requireNonNull(filePath, "filePath == null");
            File file = new File(filePath);
            if (file.exists()) {
                // partId is a primitive byte that is autoboxed, so this check cannot fail.
                filePaths.put(ByteUtils.requireNonNull ( partId , "partId == null" ), filePath);
            } else {
                throw new IllegalArgumentException("file not exists");
            }
            return this;
        }

        /**
         * 添加升级分区配置
         *
         * @param updatePartConfig 分区配置
         * @return builder
         */

        public Builder addFileConfig(UpdatePartConfig updatePartConfig) {
            ByteUtils.requireNonNull(updatePartConfig, "updatePartConfig == null");
            this.partConfig = updatePartConfig;
            return this;
        }


        /**
         * 创建此升级任务模型
         *
         * @return Update
         */
        public Update build() {
            // Fails only when no firmware, no file and no extra part was added; the listener is
            // not checked.
            if (firmwarePath == null && filePaths.isEmpty() && extraPartManagers.isEmpty()) {
                throw new NullPointerException("Nothing to update.");
            }
            if (partConfig == null) {
                throw new IllegalArgumentException("Need file part config");
            }

            if (filePaths != null) { //校验文件 id 是否合法
                for (Map.Entry<Byte, String> part : filePaths.entrySet()) {
                    File file = new File(part.getValue());

                    // Each file id must be accepted by the config, and its length, cast to int,
                    // must not exceed that part's max size.
                    if (!partConfig.isValidFilePartId(part.getKey())) {
                        throw new IllegalArgumentException("file part id " + part.getKey() + " not valid");
                    } else if (!partConfig.isValidFilePartSize(part.getKey(), (int) file.length())) {
                        throw new IllegalArgumentException(
                                "file part with id " + part.getKey() +
                                        " has a max size limit " + partConfig.getPartMaxSize(part.getKey()) + " , your file is too large");
                    }
                }
            }
            // Parts of an earlier build are dropped, so building again sends each part once.
            partManagers.clear();
            if (firmwarePath != null) {//校验固件是否合法
                try {
                    // Any construction failure becomes an IllegalArgumentException, and the cause
                    // is not attached.
                    partManagers.add(new FirmwarePartManager(firmwarePath,partConfig));
                }catch (Exception e){
                    throw new IllegalArgumentException("Init firmware fail");
                }
            }
            //创建分区文件
            if (filePaths != null && filePaths.size() > 0) {
                // All added files share one FilePartManager built from the whole map.
                partManagers.add(new FilePartManager(filePaths,partConfig));
            }


            if (extraPartManagers != null && extraPartManagers.size() > 0) {
                partManagers.addAll(extraPartManagers);
            }
            // Copies the list, so clearing partManagers in a later build does not change an Update
            // already returned.
            ArrayList<PartManager> list = new ArrayList<>(partManagers);
            Log.d("Update", "build: " + list.size());
            return new Update(listener, list);
        }
    }
}
