/*
 * Checks the History screen and the log capture through MainActivity under Robolectric. The first
 * test seeds three records at chosen dates through StatisticalDataHelperTest.record, swipes on
 * Sport, builds the SwipeActivity from the intent Robolectric captured and reads each tab's totals
 * and bars. The second test checks that log capture starts with the app and stops once it is
 * disabled. TestApp.stop runs after each test.
 */
package com.actions.earphonesports.app;

import static com.actions.earphonesports.data.history.StatisticalDataHelperTest.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.actions.earphonesports.R;
import com.actions.earphonesports.TestApp;
import com.actions.earphonesports.data.history.SportsDataDao;
import com.actions.earphonesports.log.LogcatManager;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    @After
    public void tearDown() {
        TestApp.stop();
    }

    /**
     * Joins the four texts, each followed by '|', for example "00:30:00|43.51 kcal|0.70 km|1000
     * steps|".
     */
    private static String totals(Activity a, int time, int heat, int distance, int steps) {
        StringBuilder s = new StringBuilder();
        for (int id : new int[] {time, heat, distance, steps}) {
            s.append(((TextView) a.findViewById(id)).getText()).append('|');
        }
        return s.toString();
    }

    private static BarData bars(Activity a, int chart) {
        return ((BarChart) a.findViewById(chart)).getData();
    }

    private static void tab(Activity a, int id) {
        a.findViewById(id).performClick();
        Host.idle();
    }

    @Test
    public void rightFlingOnSportOpensHistoryWithTotalsAndBars() throws Exception {
        MainActivity main = TestApp.connect();
        SportsDataDao dao = new SportsDataDao(main);
        Calendar c = Calendar.getInstance();
        int today = c.get(Calendar.DAY_OF_MONTH);
        // Today at 10:00:00.000, so the record falls in the hour-10 bar.
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), today, 10, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        record(dao, c, 30 * 60000, 1000);                       // today 10:00
        // Day 1, or day 2 when today is the 1st, so this record is never on today.
        c.set(Calendar.DAY_OF_MONTH, today == 1 ? 2 : 1);
        record(dao, c, 15 * 60000, 500);                        // another day of this month
        c.add(Calendar.MONTH, -2);
        record(dao, c, 45 * 60000, 1500);                       // first record, two months back

        long t = SystemClock.uptimeMillis();
        main.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 300, 0));
        main.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 300, 300, 0));
        // A swipe from x 400 to x 100 in 40 ms, with all three events sharing down time t.
        main.onTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 100, 300, 0));
        // Robolectric records the started activity instead of launching it, so the history screen
        // is built from this intent below.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SwipeActivity.class.getName(), intent.getComponent().getClassName());

        SwipeActivity history = Robolectric.buildActivity(SwipeActivity.class, intent).setup().get();
        Host.idle();
        assertEquals("History", ((TextView) history.findViewById(R.id.toolbar_title)).getText());
        // Today holds only the 10:00 record. The figures keep 0.70 km and 43.51 kcal per 1000
        // steps throughout, so 500 steps add 0.35 km and about 21.76 kcal.
        assertEquals("00:30:00|43.51 kcal|0.70 km|1000 steps|", totals(history, R.id.today_total_time,
                R.id.today_total_heat, R.id.today_total_distance, R.id.today_total_steps));
        BarData day = bars(history, R.id.todayChart);
        assertEquals(24, day.xVals.size());
        // 24 hourly bars; index 10 is the 10:00 hour.
        assertEquals(1000f, day.dataSets.get(0).entries.get(10).val, 0);

        tab(history, R.id.history_tab_month);
        // This month is today plus the other day: 30 + 15 min and 1000 + 500 steps.
        assertEquals("00:45:00|65.27 kcal|1.05 km|1500 steps|", totals(history, R.id.month_total_time,
                R.id.month_total_heat, R.id.month_total_distance, R.id.month_total_steps));
        BarData month = bars(history, R.id.monthChart);
        assertEquals(Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH), month.xVals.size());
        // One bar per day of the month, with today's bar at index today - 1.
        assertEquals(1000f, month.dataSets.get(0).entries.get(today - 1).val, 0);

        tab(history, R.id.history_tab_all);
        // All three records: 30 + 15 + 45 min = 01:30:00 and 3000 steps.
        assertEquals("01:30:00|130.54 kcal|2.10 km|3000 steps|", totals(history, R.id.all_total_time,
                R.id.all_total_heat, R.id.all_total_distance, R.id.all_total_steps));
        BarData all = bars(history, R.id.allChart);
        assertEquals(12, all.xVals.size());
        // 12 monthly bars from the first record's month; Calendar months count from 0, so March
        // (2) is labelled "3".
        assertEquals("" + (c.get(Calendar.MONTH) + 1), all.xVals.get(0));
        assertEquals(1500f, all.dataSets.get(0).entries.get(0).val, 0);

        // Records over more than 365 days: one bar a year, from the first record's year.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // A record two years back makes the span longer than 365 days; 3000 + 100 steps gives the
        // 3100 checked below.
        c.set(Calendar.YEAR, year - 2);
        record(dao, c, 60000, 100);
        // Switching away and back reloads the All tab, so it reads the new record.
        tab(history, R.id.history_tab_today);
        tab(history, R.id.history_tab_all);
        all = bars(history, R.id.allChart);
        assertEquals(Arrays.asList("" + (year - 2), "" + (year - 1), "" + year), all.xVals);
        assertEquals(100f, all.dataSets.get(0).entries.get(0).val, 0);
        assertEquals("3100 steps", ((TextView) history.findViewById(R.id.all_total_steps)).getText());
    }

    private static boolean logged(String text) {
        // True when any message under the LogcatManager tag contains text.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LogcatManager")) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    private static int logFiles(Context context) {
        File dir = context.getExternalFilesDir("log");
        // getExternalFilesDir returns null without external storage, so the internal files/log
        // directory is counted instead; list() gives null for a missing directory, which counts as
        // 0.
        String[] files = (dir != null ? dir : new File(context.getFilesDir(), "log")).list();
        return files == null ? 0 : files.length;
    }

    @Test
    public void logCaptureRunsAsFarAsTheHostAllowsAndStopsWhenDisabled() throws Exception {
        // A first run; whether a logcat tool exists depends on the host, so the check below
        // accepts either outcome.
        MainActivity main = TestApp.start(false);
        // Enabled by MainActivity: the file fills, or where no logcat tool exists that is logged.
        assertTrue(Host.waitFor(() -> logFiles(main) == 1 || logged("no logcat tool"), 5000));
        assertNotNull(TestApp.shown(main, "personal"));

        // Disabled: no file is chosen and no capture is tried.
        LogcatManager manager = LogcatManager.getInstance(main);
        manager.setEnable(false);
        // Cleared so that only messages logged after disabling are checked.
        ShadowLog.clear();
        int before = logFiles(main);
        manager.init();
        manager.startLogcat();
        // A condition that is never true turns this into a 500 ms pause that still idles the
        // looper and moves its clock, giving any capture time to show up.
        Host.waitFor(() -> false, 500);
        assertFalse(logged("log file") || logged("no logcat tool"));
        assertEquals(before, logFiles(main));
    }
}
