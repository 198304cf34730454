/*
 * Wraps the ORMLite data access object for HistorySportsData behind plain add, query, update and
 * delete calls. The helper and DAO are fetched once in the constructor. Every method catches the
 * database exception and prints it; methods that return a value then give an empty list, null or
 * false instead of throwing. List queries are sorted by beginTime ascending and log each row.
 * queryForLast and queryForFirst work in two steps: a raw MAX or MIN over beginTime, then a lookup
 * of the first row with that begin time.
 */
package com.actions.earphonesports.data.history;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

public class SportsDataDao {

    private static final String TAG = SportsDataDao.class.getSimpleName();

    private SportsDatabaseHelper helper;
    private Dao<HistorySportsData, Integer> sportsDataDao;

    public SportsDataDao(Context context) {
        helper = SportsDatabaseHelper.getInstance(context);
        try {
            sportsDataDao = helper.getDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void add(HistorySportsData sportsData) {
        Log.d(TAG, "add");
        try {
            sportsDataDao.create(sportsData);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * All inserts run inside one callBatchTasks call, and the start and end log lines bracket it
     * for timing. Any exception from the batch is caught and printed.
     */
    public void addAll(final List<HistorySportsData> list) {
        Log.d(TAG, "addAll");
        Log.d(TAG, "start time" + System.currentTimeMillis());
        try {
            sportsDataDao.callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    for (HistorySportsData sportsData : list) {
                        sportsDataDao.create(sportsData);
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG, "end time" + System.currentTimeMillis());
    }

    public void delete(HistorySportsData sportsData) {
        try {
            sportsDataDao.delete(sportsData);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public List<HistorySportsData> queryForAll() {
        Log.d(TAG, "queryForAll");
        // Starts as an empty list so a failed query still returns a non-null list, which
        // printHistoryDataList iterates.
        List<HistorySportsData> list = new ArrayList<HistorySportsData>();
        try {
            list = sportsDataDao.queryBuilder().orderBy("beginTime", true).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        printHistoryDataList(list);
        return list;
    }

    /**
     * Looks up by the local generated _id, not the server id. It returns null when no row matches
     * or the query fails.
     */
    public HistorySportsData query(int _id) {
        Log.d(TAG, "query");
        HistorySportsData historySportsData = null;
        try {
            historySportsData = sportsDataDao.queryForId(_id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return historySportsData;
    }

    public HistorySportsData queryForLast() {
        Log.d(TAG, "queryForLast");
        HistorySportsData historySportsData = null;
        try {
            // selectRaw turns the builder into a SELECT MAX(beginTime) statement. queryRaw returns
            // rows as strings, so the first row's first column holds the latest begin time, or
            // null on an empty table.
            QueryBuilder<HistorySportsData, Integer> queryBuilder = sportsDataDao.queryBuilder().selectRaw("MAX(beginTime)");
            String[] columns = new String[]{};
            try {
                GenericRawResults<String[]> results = sportsDataDao.queryRaw(queryBuilder.prepareStatementString());
                columns = results.getFirstResult();
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
            Log.d(TAG, "last columns:" + Arrays.toString(columns));
            // Covers no result row, a row with no columns, and a null aggregate from an empty
            // table; each of these returns null.
            if (columns == null || columns.length == 0 || columns[0] == null) {
                return null;
            }
            // The string value is compared against beginTime. If several rows share the latest
            // begin time, only the first one found is returned.
            historySportsData = sportsDataDao.queryBuilder().where().eq("beginTime", columns[0]).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return historySportsData;
    }

    public HistorySportsData queryForFirst() {
        Log.d(TAG, "queryForLast");
        HistorySportsData historySportsData = null;
        try {
            // Mirror of queryForLast using MIN, so it returns a row with the earliest begin time.
            QueryBuilder<HistorySportsData, Integer> queryBuilder = sportsDataDao.queryBuilder().selectRaw("MIN(beginTime)");
            String[] columns = new String[]{};
            try {
                GenericRawResults<String[]> results = sportsDataDao.queryRaw(queryBuilder.prepareStatementString());
                columns = results.getFirstResult();
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
            Log.d(TAG, "last columns:" + Arrays.toString(columns));
            if (columns == null || columns.length == 0 || columns[0] == null) {
                return null;
            }
            historySportsData = sportsDataDao.queryBuilder().where().eq("beginTime", columns[0]).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return historySportsData;
    }

    public List<HistorySportsData> queryForTimeRange(long start, long end) {
        Log.d(TAG, "queryForTimeRange");
        List<HistorySportsData> list = new ArrayList<HistorySportsData>();
        try {
            // Keeps only records lying wholly inside the range, with both bounds inclusive. For
            // example, with start 1000 and end 5000, a record spanning 900 to 2000 is left out
            // even though it overlaps.
            list = sportsDataDao.queryBuilder().orderBy("beginTime", true).where().ge("beginTime", start).and().le("endTime", end).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        printHistoryDataList(list);
        return list;
    }

    public List<HistorySportsData> queryForNoServerIdItems() {
        Log.d(TAG, "queryForNoServerIdItems");
        List<HistorySportsData> list = new ArrayList<HistorySportsData>();
        try {
            // Matches rows whose server_id is -1, the value HistorySportsData(SportsData) sets.
            list = sportsDataDao.queryBuilder().orderBy("beginTime", true).where().eq("server_id", -1).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        printHistoryDataList(list);
        return list;
    }

    public boolean update(HistorySportsData historySportsData) {
        Log.d(TAG, "update");
        boolean result = false;
        try {
            // The update matches on the generated _id, so the object must carry one from the
            // database. The result is true only when exactly one row changed.
            result = sportsDataDao.update(historySportsData) == 1;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    private void printHistoryDataList(List<HistorySportsData> datalist) {
        for (HistorySportsData data : datalist) {
            Log.d(TAG, "data:" + data);
        }
    }
}
