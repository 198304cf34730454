/*
 * Opens the local SQLite history database through OrmLite, creating the HistorySportsData table on
 * first open and rebuilding it on a version change. Callers share one helper from getInstance and
 * one cached DAO from getDao; both methods are synchronized.
 */
package com.actions.earphonesports.data.history;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * The local history database: one table of HistorySportsData records.
 */
public class SportsDatabaseHelper extends OrmLiteSqliteOpenHelper {
    private static final String TAG = SportsDatabaseHelper.class.getSimpleName();
    private static final String DATABASE_NAME = "sports_history.db";
    /**
     * Raising this number makes onUpgrade run on the next open, which drops the history table with
     * all its records.
     */
    private static final int DATABASE_VERSION = 1;

    private static SportsDatabaseHelper sInstance;

    private Context mContext;
    private Dao<HistorySportsData, Integer> mDao;

    private SportsDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    /**
     * One helper for the application; a new one is made when the application itself is new.
     */
    public static synchronized SportsDatabaseHelper getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // One helper is kept per application context. If a different one is passed, a new helper
        // replaces the old one, and with it the cached DAO.
        if (sInstance == null || sInstance.mContext != appContext) {
            sInstance = new SportsDatabaseHelper(appContext);
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        Log.d(TAG, "onCreate");
        try {
            TableUtils.createTable(connectionSource, HistorySportsData.class);
        } catch (SQLException e) {
            // A failure to create the table is rethrown unchecked, so opening the database fails
            // instead of going on without the table.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        Log.d(TAG, "onUpgrade:" + oldVersion + " -> " + newVersion);
        try {
            TableUtils.dropTable(connectionSource, HistorySportsData.class, true);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        // The table is dropped with errors ignored (the true flag) and then made again with the
        // current schema, so no old rows are carried over.
        onCreate(database, connectionSource);
    }

    public synchronized Dao<HistorySportsData, Integer> getDao() throws SQLException {
        if (mDao == null) {
            mDao = getDao(HistorySportsData.class);
        }
        return mDao;
    }
}
