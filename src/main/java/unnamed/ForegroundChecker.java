/*
 * Reports whether the app's process is marked foreground in the system's running-process list.
 * Entries are matched by process name against the package name, so only the process named exactly
 * after the package counts.
 */
package unnamed;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class ForegroundChecker {

    private static Context appContext = null;

    /**
     * 判断应用是否前台
     */
    public static boolean isAppInForeground(Context context) {
        boolean bForeground = false;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();

        // A null or empty process list is treated as not in the foreground.
        if ((null == appProcesses) || (appProcesses.size() == 0)) {
            return bForeground;
        }

        // The loop does not stop at a match; the result is true once any matching entry has
        // IMPORTANCE_FOREGROUND.
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(context.getPackageName())) {
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    bForeground = true;
                }
            }
        }
        return bForeground;
    }

}
