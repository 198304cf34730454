package com.actions.earphonesports.data.history;

import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Sums the stored records over a time range, one bucket per hour of today (DAY), per day of this
 * month (MONTH), per month (YEAR: the first record's month through the last record's month, at
 * least twelve, or this year's January to December when there is no record) or per year
 * (MOREYEAR: the first record's year to this year). A record counts in the bucket its begin time
 * falls in.
 */
public class StatisticalDataHelper {
    private static final String TAG = StatisticalDataHelper.class.getSimpleName();

    public enum TimeRange {
        DAY, MONTH, YEAR, MOREYEAR
    }

    private SportsDataDao mSportsDataDao;
    private TimeRange mTimeRange = TimeRange.DAY;

    public StatisticalDataHelper(SportsDataDao sportsDataDao) {
        mSportsDataDao = sportsDataDao;
    }

    public void setTimeRange(TimeRange timeRange) {
        mTimeRange = timeRange;
    }

    public StatisticalData getStatisticalData() {
        Calendar start = Calendar.getInstance();
        // Every range starts at midnight; DAY keeps today's midnight, giving hours 0:00 to 23:00.
        setStartOfDay(start);
        int field;
        int count;
        switch (mTimeRange) {
        case MONTH:
            start.set(Calendar.DAY_OF_MONTH, 1);
            field = Calendar.DAY_OF_MONTH;
            // The buckets follow the month's real length, for example 29 in a leap-year February.
            count = start.getActualMaximum(Calendar.DAY_OF_MONTH);
            break;
        case YEAR: {
            HistorySportsData first = mSportsDataDao.queryForFirst();
            count = 12;
            if (first != null) {
                start.setTimeInMillis(first.beginTime);
                setStartOfDay(start);
                Calendar last = Calendar.getInstance();
                // A first record means the table is not empty, so a last record is there too.
                last.setTimeInMillis(mSportsDataDao.queryForLast().beginTime);
                // MONTH is zero-based, and the difference cancels that. For example, March of one
                // year to May of the next gives 1 * 12 + 4 - 2 + 1 = 15 buckets. One month alone
                // gives 1, raised to 12.
                count = Math.max(count, (last.get(Calendar.YEAR) - start.get(Calendar.YEAR)) * 12
                        + last.get(Calendar.MONTH) - start.get(Calendar.MONTH) + 1);
            } else {
                start.set(Calendar.MONTH, Calendar.JANUARY);
            }
            // This is set after the month or the record time, so every YEAR range begins on a
            // month's first day.
            start.set(Calendar.DAY_OF_MONTH, 1);
            field = Calendar.MONTH;
            break;
        }
        case MOREYEAR: {
            int thisYear = start.get(Calendar.YEAR);
            HistorySportsData first = mSportsDataDao.queryForFirst();
            if (first != null) {
                start.setTimeInMillis(first.beginTime);
                setStartOfDay(start);
            }
            start.set(Calendar.DAY_OF_YEAR, 1);
            field = Calendar.YEAR;
            // With no record the start stays this year, so there is one bucket.
            count = thisYear - start.get(Calendar.YEAR) + 1;
            break;
        }
        case DAY:
        default:
            field = Calendar.HOUR_OF_DAY;
            count = 24;
            break;
        }

        // bounds[i] is where bucket i begins, bounds[count] where the range ends.
        long[] bounds = new long[count + 1];
        List<String> xLabels = new ArrayList<String>();
        Calendar calendar = (Calendar) start.clone();
        // Runs count + 1 times so the end bound is taken too. add() carries over, so 23:00 plus
        // one hour is the next day's 0:00.
        for (int i = 0; i <= count; i++) {
            bounds[i] = calendar.getTimeInMillis();
            if (i < count) {
                xLabels.add(getLabel(calendar, field));
            }
            calendar.add(field, 1);
        }

        // Minus one keeps the end bound out, matching the exclusive upper bound of the bucket test
        // below.
        List<HistorySportsData> records = mSportsDataDao.queryForTimeRange(bounds[0], bounds[count] - 1);
        List<Integer> yValues = new ArrayList<Integer>();
        for (int i = 0; i < count; i++) {
            yValues.add(0);
        }
        // Each record adds its steps to at most one bucket; the break stops after the match.
        for (HistorySportsData record : records) {
            for (int i = 0; i < count; i++) {
                if (record.beginTime >= bounds[i] && record.beginTime < bounds[i + 1]) {
                    yValues.set(i, yValues.get(i) + record.step);
                    break;
                }
            }
        }
        Log.d(TAG, mTimeRange + " buckets:" + count + " records:" + records.size());
        return new StatisticalData(records, xLabels, yValues);
    }

    private static void setStartOfDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    private static String getLabel(Calendar calendar, int field) {
        switch (field) {
        case Calendar.HOUR_OF_DAY:
            // Hours have no leading zero, for example "0:00" and "13:00".
            return calendar.get(Calendar.HOUR_OF_DAY) + ":00";
        case Calendar.DAY_OF_MONTH:
            return Integer.toString(calendar.get(Calendar.DAY_OF_MONTH));
        case Calendar.MONTH:
            // MONTH is zero-based, so January is labelled "1".
            return Integer.toString(calendar.get(Calendar.MONTH) + 1);
        default:
            return Integer.toString(calendar.get(Calendar.YEAR));
        }
    }

    /**
     * The records of one range with their totals; the totals are valid after calculate.
     */
    public static class StatisticalData {
        private List<HistorySportsData> mRecords;
        private List<String> mXLabels;
        private List<Integer> mYValueList;
        private int mTimes;
        private int mSteps;
        private int mDistance;
        private double mHeat;

        /**
         * The lists are held as given, not copied.
         */
        StatisticalData(List<HistorySportsData> records, List<String> xLabels, List<Integer> yValueList) {
            mRecords = records;
            mXLabels = xLabels;
            mYValueList = yValueList;
        }

        /**
         * Same rules as SportsData: each record's time in whole seconds, distance in centimetres
         * as steps times step width, heat as weight times kilometres times 1.036.
         */
        public void calculate(int weight, int stepWidth) {
            mTimes = 0;
            mSteps = 0;
            for (HistorySportsData record : mRecords) {
                // Each record's time is cut to whole seconds, so 1999 ms counts as 1 second.
                mTimes += (int) ((record.endTime - record.beginTime) / 1000);
                mSteps += record.step;
            }
            mDistance = mSteps * stepWidth;
            // For example, 10000 steps at 70 cm make 700000 cm, which is 7 km. At weight 60 that
            // gives 60 * 7 * 1.036 = 435.12.
            mHeat = weight * (mDistance / 100000.0) * 1.036;
        }

        public int getTimes() {
            return mTimes;
        }

        public int getSteps() {
            return mSteps;
        }

        public int getDistance() {
            return mDistance;
        }

        public double getHeat() {
            return mHeat;
        }

        public List<String> getXLabels() {
            return mXLabels;
        }

        /**
         * Steps per bucket, in the order of getXLabels.
         */
        public List<Integer> getYValueList() {
            return mYValueList;
        }
    }
}
