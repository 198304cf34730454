package com.actions.earphonesports.log;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * While enabled, copies the app's log (the output of the logcat tool) into a file under the app's
 * files folder, log/logcat_yyyyMMdd_HHmmss.txt. Where the tool cannot be run it says so in the log
 * and nothing is captured.
 */
public class LogcatManager {
    private static final String TAG = LogcatManager.class.getSimpleName();

    private static LogcatManager sInstance;

    private Context mContext;
    /**
     * Off by default; init and startLogcat do nothing until setEnable(true).
     */
    private boolean mEnable = false;
    private File mLogFile;
    private BufferedWriter mWriter;
    private Process mProcess;
    private Thread mLogcatThread;

    private LogcatManager(Context context) {
        // The application context is kept so the singleton holds no activity.
        mContext = context.getApplicationContext();
    }

    public static synchronized LogcatManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new LogcatManager(context);
        }
        return sInstance;
    }

    public void setEnable(boolean enable) {
        mEnable = enable;
    }

    /**
     * Chooses the log file: the external files folder, or the internal one when there is none.
     */
    public void init() {
        if (!mEnable) {
            return;
        }
        File dir = mContext.getExternalFilesDir("log");
        if (dir == null) {
            dir = new File(mContext.getFilesDir(), "log");
        }
        // If the folder cannot be made, opening the file in capture fails and the capture ends
        // with a warning.
        dir.mkdirs();
        // Locale.US keeps the digits of the file name ASCII in any locale.
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        mLogFile = new File(dir, "logcat_" + time + ".txt");
        Log.d(TAG, "log file:" + mLogFile);
    }

    /**
     * Starts the capture thread unless it is already running.
     */
    public synchronized void startLogcat() {
        // A null file means init did not run while enabled.
        if (!mEnable || mLogFile == null || (mLogcatThread != null && mLogcatThread.isAlive())) {
            return;
        }
        mLogcatThread = new Thread(new Runnable() {
            @Override
            public void run() {
                capture();
            }
        }, "logcat");
        mLogcatThread.start();
    }

    private void capture() {
        // Since Android 7 logcat can filter by process; before it an app only sees its own log.
        String[] command = Build.VERSION.SDK_INT >= 24
                ? new String[] {"logcat", "-v", "time", "--pid=" + android.os.Process.myPid()}
                : new String[] {"logcat", "-v", "time"};
        Process process;
        try {
            process = Runtime.getRuntime().exec(command);
        } catch (IOException e) {
            Log.w(TAG, "no logcat tool, the log is not captured: " + e.getMessage());
            return;
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        try {
            // Set under the lock so onPause and release see the process and the writer together.
            synchronized (this) {
                mProcess = process;
                // Append mode: a capture started again after the thread ended continues the same
                // file.
                mWriter = new BufferedWriter(new FileWriter(mLogFile, true));
            }
            String line;
            // readLine blocks until a line arrives and returns null once the process is destroyed.
            while ((line = reader.readLine()) != null) {
                mWriter.write(line);
                mWriter.newLine();
            }
        } catch (IOException e) {
            Log.w(TAG, "logcat capture ended: " + e.getMessage());
        } finally {
            // On every exit the process is ended and the writer closed.
            process.destroy();
            closeWriter();
        }
    }

    /**
     * Starts a new capture only if the previous thread has ended.
     */
    public void onResume() {
        Log.d(TAG, "onResume");
        startLogcat();
    }

    /**
     * Writes out what is buffered, so the file is complete whenever the app leaves the screen.
     */
    public synchronized void onPause() {
        Log.d(TAG, "onPause");
        if (mWriter != null) {
            try {
                mWriter.flush();
            } catch (IOException e) {
                Log.w(TAG, "flush:" + e.getMessage());
            }
        }
    }

    public synchronized void release() {
        Log.d(TAG, "release");
        if (mProcess != null) {
            // Ending the process ends the reader's stream and so the capture thread.
            mProcess.destroy();
            mProcess = null;
        }
        // The next getInstance makes a fresh manager, disabled and with no file.
        mLogcatThread = null;
        sInstance = null;
    }

    private synchronized void closeWriter() {
        if (mWriter != null) {
            try {
                mWriter.close();
            } catch (IOException e) {
                Log.w(TAG, "close:" + e.getMessage());
            }
            mWriter = null;
        }
    }
}
