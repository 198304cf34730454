/*
 * Runs a file merge off the UI thread and reports its outcome to a listener. The first path list
 * handed to execute goes to MergeUtils.mergeFiles with the stored output directory, and the merged
 * file is then passed to the media scanner. A failure stores its message and returns a null path,
 * and onPostExecute, on the UI thread, calls onSuccess or onError depending on whether that path
 * is null.
 */
package unnamed;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.util.List;

public class FilePartGenerateTask extends AsyncTask<List<String>, Void, String> {
    private final TaskListener listener;
    private final String outputPath;
    private final Context context;
    /**
     * Set only when the background merge throws; read in onPostExecute to tell the listener why.
     */
    private String error;

    public FilePartGenerateTask(Context context, String outputPath, TaskListener listener) {
        this.context = context;
        this.outputPath = outputPath;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Log.d("FilePartGenerateTask", "onPreExecute() called with: ");
    }

    @Override
    protected String doInBackground(List<String>... params) {
        Log.d("FilePartGenerateTask", "doInBackground() called with: params = [" + params + "]");
        String path;
        try {
            // Only the first list is used; further lists passed to execute are ignored.
            path = MergeUtils.mergeFiles(outputPath, params[0]);
            // Scanning is asynchronous, so this returns before the scan completes; its result is
            // only logged.
            scanMediaFile(new File(path));
        } catch (Exception e) {
            // Reported from onPostExecute, on the UI thread like a success.
            error = e.getMessage();
            path = null;
        }
        return path;
    }

    @Override
    protected void onPostExecute(String path) {
        super.onPostExecute(path);
        Log.d("FilePartGenerateTask", "onPostExecute() called with: path = [" + path + "]");
        if (path != null) {
            listener.onSuccess(path);
        } else {
            // The message may be null when the caught exception carries none.
            listener.onError(error);
        }
    }

    public void scanMediaFile(File file) {
        MediaScannerConnection.scanFile(context,
                new String[]{file.getAbsolutePath()}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        Log.v("MediaScanWork",
                                "file " + path + " was scanned seccessfully: " + uri);
                    }
                });
    }

    public interface TaskListener {
        void onSuccess(String mergePath);

        void onError(String message);
    }
}
