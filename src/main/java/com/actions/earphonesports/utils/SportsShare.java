package com.actions.earphonesports.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Screenshot for sharing: the activity's window drawn into a PNG file.
 */
public class SportsShare {
    private static final String TAG = SportsShare.class.getSimpleName();
    private static final String SHARE_IMAGE_NAME = "share.png";

    /**
     * Draws the decor view into a bitmap and saves it as share.png in the app's external files
     * folder (the cache folder when there is none); each call overwrites the last image.
     */
    public static File getShareImage(Activity activity) {
        View view = activity.getWindow().getDecorView();
        // The view must be laid out: a zero width or height makes createBitmap throw. At 4 bytes
        // per pixel, 1080 x 1920 takes about 8.3 MB.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));

        File dir = activity.getExternalFilesDir(null);
        if (dir == null) {
            dir = activity.getCacheDir();
        }
        File file = new File(dir, SHARE_IMAGE_NAME);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // PNG is lossless, so the quality value is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.e(TAG, "save share image failed", e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Recycled in finally, so the pixels are freed whether or not saving worked.
            bitmap.recycle();
        }
        Log.d(TAG, "share image:" + file);
        return file;
    }
}
