/*
 * Runs the sync as an AsyncTask. doInBackground does all the network and database work through the
 * shared HistorySportsDataServer and the given SportsDataDao, and returns the user id, or null
 * when none could be had; onPostExecute hands a non-null id to the listener. The id is kept in
 * Preferences under "key_user_id", with -1 meaning none is stored, so the account call is made
 * only until it first succeeds. Upload runs before download, so records just uploaded already
 * carry their server item id when download compares ids.
 */
package com.actions.earphonesports.widget.history;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.actions.earphonesports.app.MainActivity;
import com.actions.earphonesports.data.Preferences;
import com.actions.earphonesports.data.history.AccountDataReturnFromServer;
import com.actions.earphonesports.data.history.GetDataRequest;
import com.actions.earphonesports.data.history.HistorySportsData;
import com.actions.earphonesports.data.history.SaveDataRequest;
import com.actions.earphonesports.data.history.SaveDataReturnFromServer;
import com.actions.earphonesports.data.history.SportsDataDao;
import com.actions.earphonesports.data.history.UniqueCode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Syncs the history with the server: gets this phone's user id (from the server once, then the
 * stored one), uploads the records without a server id, then adds the user's server records not
 * held here. A failed step is logged and stops (without a user id nothing else runs); the user id
 * reaches the listener on the main thread.
 */
public class UpdateHistorySportsDataTask extends AsyncTask<Void, Void, Integer> {
    private static final String TAG = UpdateHistorySportsDataTask.class.getSimpleName();

    private Context mContext;
    private SportsDataDao mSportsDataDao;
    private MainActivity.OnUserIdUpdateListener mListener;
    private HistorySportsDataServer mServer = HistorySportsDataServer.getInstance();

    public UpdateHistorySportsDataTask(Context context, SportsDataDao sportsDataDao,
            MainActivity.OnUserIdUpdateListener listener) {
        mContext = context;
        mSportsDataDao = sportsDataDao;
        mListener = listener;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        int userId = (int) Preferences.getPreferences(mContext, "key_user_id", -1);
        // A null reply (no address, network error, non-200 answer) or an error message ends the
        // task with null, so nothing is uploaded or downloaded, nothing is stored and the listener
        // gets nothing.
        if (userId == -1) {
            AccountDataReturnFromServer account = mServer.getUserId(UniqueCode.getInstance());
            if (account == null || !TextUtils.isEmpty(account.errorMessage)) {
                Log.d(TAG, "get user id failed:" + account);
                return null;
            }
            userId = account.user.id;
            Preferences.setPreferences(mContext, "key_user_id", userId);
        }
        // Cancellation is checked between steps and inside upload's loop; a cancelled AsyncTask
        // calls onCancelled instead of onPostExecute, so the listener is not told the id.
        if (!isCancelled()) {
            upload(userId);
        }
        if (!isCancelled()) {
            download(userId);
        }
        // Returned even when upload or download failed, since those steps only log their failures.
        return userId;
    }

    @Override
    protected void onPostExecute(Integer userId) {
        if (userId != null && mListener != null) {
            mListener.onUserIdUpdate(userId);
        }
    }

    private void upload(int userId) {
        // One request per record, in the DAO's order; the first failed save returns, leaving that
        // record and the ones after it without server id.
        for (HistorySportsData data : mSportsDataDao.queryForNoServerIdItems()) {
            if (isCancelled()) {
                return;
            }
            // Records made before the id was known carry -1; they belong to this phone's user.
            data.userId = userId;
            SaveDataReturnFromServer result = mServer.saveData(new SaveDataRequest(data));
            if (result == null || !TextUtils.isEmpty(result.errorMessage)) {
                Log.d(TAG, "upload failed:" + result);
                return;
            }
            // The server's ids replace the local ones and are written back.
            data.itemId = result.sportsdata.itemId;
            data.userId = result.sportsdata.userId;
            mSportsDataDao.update(data);
        }
    }

    private void download(int userId) {
        GetDataRequest request = new GetDataRequest();
        request.userId = userId;
        // 0 to Long.MAX_VALUE covers every time, so the query asks for all of the user's records.
        request.beginTime = 0L;
        request.endTime = Long.MAX_VALUE;
        HistorySportsDataServer.GetDataReturnFromServer result = mServer.getData(request);
        if (result == null || !TextUtils.isEmpty(result.errorMessage)) {
            Log.d(TAG, "download failed:" + result);
            return;
        }
        // Only ids are compared. For example, local ids {7, 9} and server records 7, 8, 9 leave
        // only record 8 in missing.
        Set<Integer> held = new HashSet<Integer>();
        for (HistorySportsData data : mSportsDataDao.queryForAll()) {
            held.add(data.itemId);
        }
        List<HistorySportsData> missing = new ArrayList<HistorySportsData>();
        for (HistorySportsData data : result.sportsdata) {
            if (!held.contains(data.itemId)) {
                missing.add(data);
            }
        }
        Log.d(TAG, "download: " + missing.size() + " new of " + result.sportsdata.size());
        // The DAO is written only when at least one record is new.
        if (!missing.isEmpty()) {
            mSportsDataDao.addAll(missing);
        }
    }
}
