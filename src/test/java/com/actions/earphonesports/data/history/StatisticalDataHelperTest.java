/*
 * Robolectric tests of how StatisticalDataHelper buckets stored step records for the day, month,
 * year and multi-year ranges, plus a round trip of Utils.LittleEndian's bit packing. Each test
 * writes records through SportsDataDao. check then builds a helper over the same dao, sets the
 * range, and folds bucket count, edge labels, edge buckets and the total into one string to
 * compare. Records are placed on both sides of each range's borders to show which ones count.
 */
package com.actions.earphonesports.data.history;

import static org.junit.Assert.assertEquals;

import com.actions.earphonesports.data.history.StatisticalDataHelper.StatisticalData;
import com.actions.earphonesports.data.history.StatisticalDataHelper.TimeRange;
import com.actions.earphonesports.utils.Utils;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric supplies the application context that SportsDataDao is built with.
 */
@RunWith(RobolectricTestRunner.class)
public class StatisticalDataHelperTest {

    /** Stores a record that begins at begin and lasts ms milliseconds. */
    public static void record(SportsDataDao dao, Calendar begin, long ms, int steps) {
        HistorySportsData d = new HistorySportsData();
        // Only the times and steps matter to the helper checks, so both ids share the placeholder
        // -1.
        d.itemId = d.userId = -1;
        d.beginTime = begin.getTimeInMillis();
        d.endTime = d.beginTime + ms;
        d.step = steps;
        dao.add(d);
    }

    /** Midnight of today. */
    private static Calendar today() {
        Calendar c = Calendar.getInstance();
        // Keeps the date and zeroes hour, minute and second; this set leaves the millisecond
        // alone, so it is cleared on the next line.
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    private static Calendar at(Calendar c, int field, int amount) {
        // Works on a clone so the base calendar stays unchanged and can be reused across calls.
        Calendar d = (Calendar) c.clone();
        d.add(field, amount);
        return d;
    }

    private final SportsDataDao dao = new SportsDataDao(RuntimeEnvironment.getApplication());

    /** Buckets, first and last label, first and last bucket, sum of all buckets. */
    private StatisticalData check(TimeRange range, String expected) {
        StatisticalDataHelper helper = new StatisticalDataHelper(dao);
        helper.setTimeRange(range);
        StatisticalData data = helper.getStatisticalData();
        List<String> x = data.getXLabels();
        List<Integer> y = data.getYValueList();
        int n = y.size();
        assertEquals(n, x.size());
        // For example, "24 0:00-23:00 150 200 350" means 24 buckets labelled 0:00 to 23:00, with
        // 150 steps in the first, 200 in the last and 350 in all.
        assertEquals(expected, n + " " + x.get(0) + "-" + x.get(n - 1) + " " + y.get(0) + " "
                + y.get(n - 1) + " " + y.stream().mapToInt(i -> i).sum());
        return data;
    }

    @Test
    public void hoursOfTodayWithTotalsOfTheRecordsWhollyInside() {
        Calendar today = today();
        record(dao, today, 600600, 100);                              // 0:00, 10 min 0.6 s
        record(dao, at(today, Calendar.MINUTE, 20), 300600, 50);      // same hour, 5 min 0.6 s
        record(dao, at(today, Calendar.MINUTE, 23 * 60 + 30), 600000, 200);
        record(dao, at(today, Calendar.MINUTE, -30), 600000, 400);    // yesterday
        record(dao, at(today, Calendar.MINUTE, 23 * 60 + 55), 600000, 800); // ends tomorrow
        // The yesterday and ends-tomorrow records cross the day's borders and are left out. The
        // two records in the 0:00 hour add up to 150.
        StatisticalData data = check(TimeRange.DAY, "24 0:00-23:00 150 200 350");
        // Distance is steps times the second argument: 350 × 70 = 24500.
        data.calculate(60, 70);
        // Whole seconds a record, as SportsData counts a session: 600 + 300 + 600.
        assertEquals("1500 350 24500", data.getTimes() + " " + data.getSteps() + " " + data.getDistance());
        // Heat is expected as the first argument times distance / 100000 (0.245) times 1.036.
        assertEquals(60 * 0.245 * 1.036, data.getHeat(), 1e-9);
    }

    @Test
    public void daysOfThisMonth() {
        Calendar first = today();
        first.set(Calendar.DAY_OF_MONTH, 1);
        Calendar next = at(first, Calendar.MONTH, 1);
        record(dao, first, 60000, 100);
        record(dao, at(next, Calendar.HOUR_OF_DAY, -1), 60000, 200);   // last day 23:00
        record(dao, at(first, Calendar.HOUR_OF_DAY, -1), 60000, 400);  // last month
        record(dao, next, 60000, 800);
        int days = first.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Only the 1st at 00:00 and the last day at 23:00 count, 100 + 200; the previous-month and
        // next-month records fall outside.
        check(TimeRange.MONTH, days + " 1-" + days + " 100 200 300");
    }

    @Test
    public void monthsFromTheFirstToTheLastRecordAtLeastTwelveOrThisYear() {
        // With no records the year range covers this year's twelve months, all empty; this relies
        // on the store starting empty.
        check(TimeRange.YEAR, "12 1-12 0 0 0");
        Calendar first = at(today(), Calendar.MONTH, -14);
        first.set(Calendar.DAY_OF_MONTH, 15);
        Calendar end = at(today(), Calendar.MONTH, -2);              // 12 months after first's month
        end.set(Calendar.DAY_OF_MONTH, 1);
        record(dao, first, 60000, 100);
        record(dao, at(end, Calendar.HOUR_OF_DAY, -1), 60000, 200);
        String firstMonth = (first.get(Calendar.MONTH) + 1) + "-";
        // (m + 11) % 12 + 1 turns end's 0-based month into the 1-based label of the month before
        // it; with end in March (2) it gives 2.
        check(TimeRange.YEAR, "12 " + firstMonth + ((end.get(Calendar.MONTH) + 11) % 12 + 1) + " 100 200 300");
        record(dao, end, 60000, 400);                                // the 13th month: one bucket more
        check(TimeRange.YEAR, "13 " + firstMonth + (end.get(Calendar.MONTH) + 1) + " 100 400 700");
    }

    @Test
    public void oneBucketAYearFromTheFirstRecordsYear() {
        Calendar jan = today();
        jan.set(Calendar.DAY_OF_YEAR, 1);
        int year = jan.get(Calendar.YEAR);
        // The earliest record, 23:00 on the last day of the year before last, so buckets start two
        // years back.
        record(dao, at(at(jan, Calendar.YEAR, -1), Calendar.HOUR_OF_DAY, -1), 60000, 100);
        record(dao, at(jan, Calendar.YEAR, -1), 60000, 200);
        record(dao, jan, 60000, 400);
        record(dao, at(jan, Calendar.YEAR, 1), 60000, 800);                    // next year
        // The next-year record is left out. Buckets are year − 2 (100), year − 1 (200) and this
        // year (400), totalling 700.
        check(TimeRange.MOREYEAR, "3 " + (year - 2) + "-" + year + " 100 400 700");
    }

    @Test
    public void bitPackingRoundTripsAsDAESettingDialogReadsIt() {
        // getBooleanArray puts the most significant bit first, so 0x80 sets index 0.
        boolean[] high = Utils.LittleEndian.getBooleanArray((byte) 0x80);
        assertEquals("true false", high[0] + " " + high[7]);
        for (int v = 0; v < 256; v++) {
            boolean[] bits = Utils.LittleEndian.getBooleanArray((byte) v);
            boolean[] flags = new boolean[8];
            for (int i = 0; i < 8; i++) {
                flags[i] = bits[7 - i];                     // flag i = bit i
            }
            // BitToByte reads flag i as bit i, the reverse order. & 0xff undoes sign extension,
            // since v = 200 comes back as byte -56.
            assertEquals(v, Utils.LittleEndian.BitToByte(flags) & 0xff);
        }
    }
}
