/*
 * Robolectric tests of SwipeActivity's history screen and of sharing. One stored step record is
 * checked as bars on the day, month and all-time charts, and the day chart is also drawn into a
 * bitmap. A drag that starts near the left edge must finish the activity, while one that starts
 * mid-screen must not. The share menu on both the screen from TestApp.connect and this activity
 * must open a chooser around a send intent carrying a PNG file. Native graphics mode makes the
 * drawn pixels real enough to inspect.
 */
package com.actions.earphonesports.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.actions.earphonesports.R;
import com.actions.earphonesports.TestApp;
import com.actions.earphonesports.data.history.HistorySportsData;
import com.actions.earphonesports.data.history.SportsDataDao;
import com.github.mikephil.charting.charts.BarChart;

import java.io.FileInputStream;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import host.Host;

/** The history screen and sharing from Sport and History. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SwipeActivityTest {

    /**
     * Hour of day the record starts at, which is also its bar index on the day chart, since that
     * chart has one bucket per hour.
     */
    private static final int HOUR = 9;
    private static final int STEPS = 1200;

    @Test
    public void historyPagesShowStoredRecordAsBars() {
        Calendar begin = Calendar.getInstance();
        begin.set(Calendar.HOUR_OF_DAY, HOUR);
        begin.set(Calendar.MINUTE, 10);
        SportsDataDao dao = new SportsDataDao(RuntimeEnvironment.getApplication());
        // Removes every stored record so the charts show only the one added below; the all-time
        // check at index 0 relies on it being the earliest record.
        for (HistorySportsData old : dao.queryForAll()) {
            dao.delete(old);
        }
        HistorySportsData record = new HistorySportsData();
        record.itemId = -1;
        record.userId = 1;
        record.beginTime = begin.getTimeInMillis();
        // Thirty minutes, 9:10 to 9:40, so the record falls wholly inside one hour bucket.
        record.endTime = record.beginTime + 30 * 60 * 1000;
        record.step = STEPS;
        record.heartRate = 0;
        dao.add(record);

        SwipeActivity activity = Robolectric.buildActivity(SwipeActivity.class).setup().get();
        BarChart today = (BarChart) activity.findViewById(R.id.todayChart);
        assertEquals(24, today.getData().xVals.size());
        assertEquals(STEPS, bar(today, HOUR), 0);
        assertEquals(0, bar(today, HOUR + 1), 0);

        // Drawn: the record's hour has a bar at mid height, an empty hour has none.
        int width = 480, slot = width / 24, y = 120;
        // At 480 px wide each hour gets a 20 px slot, so hour 9 starts at x = 180. The search
        // window runs from slot 8 to the end of slot 10, 160 to 220 px, so the bar need not line
        // up exactly with its slot.
        today.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        today.layout(0, 0, width, 200);
        Bitmap bitmap = Bitmap.createBitmap(width, 200, Bitmap.Config.ARGB_8888);
        today.draw(new Canvas(bitmap));
        assertTrue(barColourIn(bitmap, (HOUR - 1) * slot, (HOUR + 2) * slot, y));
        assertFalse(barColourIn(bitmap, 0, (HOUR - 1) * slot, y));
        assertFalse(barColourIn(bitmap, (HOUR + 2) * slot, width, y));
        // A pixel value of 0 is fully transparent, so at x = 400, in hour 20's slot, nothing at
        // all is painted on that row.
        assertEquals(0, bitmap.getPixel(20 * slot, y));

        activity.findViewById(R.id.history_tab_month).performClick();
        Host.idle();
        BarChart month = (BarChart) activity.findViewById(R.id.monthChart);
        // One label per day of the current month; the record lands at index day − 1, so the 15th
        // goes to index 14.
        assertEquals(begin.getActualMaximum(Calendar.DAY_OF_MONTH), month.getData().xVals.size());
        assertEquals(STEPS, bar(month, begin.get(Calendar.DAY_OF_MONTH) - 1), 0);

        activity.findViewById(R.id.history_tab_all).performClick();
        Host.idle();
        BarChart all = (BarChart) activity.findViewById(R.id.allChart);
        // All-time view shows twelve month buckets from the earliest record's month, so the only
        // record lands in bucket 0.
        assertEquals(12, all.getData().xVals.size());
        assertEquals(STEPS, bar(all, 0), 0);
    }

    @Test
    public void swipeFromLeftEdgeClosesHistory() {
        SwipeActivity activity = Robolectric.buildActivity(SwipeActivity.class).setup().get();
        View decor = activity.getWindow().getDecorView(); // laid out by setup(): 320 x 470
        // A long drag that starts mid-screen must not close the screen.
        drag(decor, 160, 310);
        assertFalse(activity.isFinishing());
        drag(decor, 5, 250);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shareOnSportAndHistoryOpensShareSheet() throws Exception {
        // TestApp.stop runs even when an assertion fails.
        try {
            assertShareSheet(TestApp.connect());
            assertShareSheet(Robolectric.buildActivity(SwipeActivity.class).setup().get());
        } finally {
            TestApp.stop();
        }
    }

    /**
     * Step value of the entry at index in the chart's first data set.
     */
    private static float bar(BarChart chart, int index) {
        return chart.getData().dataSets.get(0).entries.get(index).val;
    }

    /**
     * Scans row y from x = from up to, but not including, to for the exact bar fill colour.
     * Antialiased edge pixels won't match, so the range must cover the bar's body.
     */
    private static boolean barColourIn(Bitmap bitmap, int from, int to, int y) {
        for (int x = from; x < to; x++) {
            if (bitmap.getPixel(x, y) == Color.rgb(66, 165, 245)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends a down, five evenly spaced moves 16 ms apart and an up, all at y = 400. For example, 5
     * to 250 moves through 54, 103, 152, 201 and 250. Host.idle then lets queued work run before
     * the caller checks the result.
     */
    private static void drag(View view, float fromX, float toX) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, 400, 0));
        for (int i = 1; i <= 5; i++) {
            float x = fromX + (toX - fromX) * i / 5;
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 16, MotionEvent.ACTION_MOVE, x, 400, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, toX, 400, 0));
        Host.idle();
    }

    private static void assertShareSheet(Activity activity) throws Exception {
        // Robolectric records the started intent instead of launching it, so the chooser and its
        // wrapped send intent can be read back.
        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(activity.getString(R.string.text_default_share_title), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(activity.getString(R.string.text_default_share_text), send.getStringExtra(Intent.EXTRA_TEXT));
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // Bytes 1 to 3 of a PNG file's signature spell PNG, so this proves the shared file is a
        // PNG image.
        byte[] head = new byte[4];
        try (FileInputStream in = new FileInputStream(image.getPath())) {
            assertEquals(4, in.read(head));
        }
        assertEquals("PNG", new String(head, 1, 3, "US-ASCII"));
    }
}
