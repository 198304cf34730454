/*
 * Stand-in for ShareSDK's OnekeyShare (a sharing service; plain, no registry serves it): keeps the
 * title, text and image path it is given, and show() hands them to Android's share sheet.
 */
package cn.sharesdk.onekeyshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.File;

public class OnekeyShare {

    private static final String TAG = "OnekeyShare";

    private String mTitle;
    private String mText;
    private String mImagePath;

    /** Android's share sheet signs in to nothing, so there is no SSO to turn off. */
    public void disableSSOWhenAuthorize() {
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setText(String text) {
        mText = text;
    }

    public void setImagePath(String imagePath) {
        mImagePath = imagePath;
    }

    /** Starts a chooser of ACTION_SEND with the title as subject, the text and the image. */
    public void show(Context context) {
        Log.d(TAG, "show image:" + mImagePath);
        Intent send = new Intent(Intent.ACTION_SEND);
        send.putExtra(Intent.EXTRA_SUBJECT, mTitle);
        send.putExtra(Intent.EXTRA_TEXT, mText);
        if (mImagePath != null) {
            send.setType("image/png");
            send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(mImagePath)));
        } else {
            send.setType("text/plain");
        }
        Intent chooser = Intent.createChooser(send, mTitle);
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }
}
