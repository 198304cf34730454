/*
 * Passes the file paths and the app's internal files directory path to a FilePartGenerateTask, and
 * relays the task's error or success to a caller's listener.
 */
package com.actions.ibluz.ota.updater;

import android.content.Context;

import java.util.List;

import unnamed.FilePartGenerateTask;

/**
 * FilePart 生成器
 */
public class FilePartGenerator {
    /**
     * 生成 OTA包 FilePart
     *
     * @param paths  多个文件的绝对路径
     * @param listener 结果回调
     */
    public static void generateFilePart(List<String> paths, Context context, final FilePartGenerateListener listener) {
        // The task gets a listener that relays onError to onGenerateFail and onSuccess to
        // onGenerateSuccess, so the caller's listener must not be null.
        new FilePartGenerateTask(context, context.getFilesDir().getAbsolutePath(), new FilePartGenerateTask.TaskListener() {
            @Override
            public void onError(String msg) {
                listener.onGenerateFail(msg);
            }

            @Override
            public void onSuccess(String abPath) {
                listener.onGenerateSuccess(abPath);
            }
        }).execute(paths);
    }

    /**
     * 生成结果回调接口
     */
    public interface FilePartGenerateListener {

        void onGenerateFail(String msg);

        void onGenerateSuccess(String abPath);
    }


}
