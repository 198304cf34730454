package com.actions.earphonesports.widget.history;

import android.util.Log;

import com.actions.earphonesports.data.history.AccountDataReturnFromServer;
import com.actions.earphonesports.data.history.GetDataRequest;
import com.actions.earphonesports.data.history.HistorySportsData;
import com.actions.earphonesports.data.history.SaveDataRequest;
import com.actions.earphonesports.data.history.SaveDataReturnFromServer;
import com.actions.earphonesports.data.history.UniqueCode;
import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Blocking JSON-over-HTTP calls to the history server (POST account, save, query); call them off
 * the main thread. Every call returns null while no address is set or when the server can't be
 * reached.
 */
public class HistorySportsDataServer {
    private static final String TAG = HistorySportsDataServer.class.getSimpleName();

    private static HistorySportsDataServer sServer = new HistorySportsDataServer();

    private final Gson mGson = new Gson();
    /**
     * Volatile because the address is set on one thread and read by the background thread that
     * posts.
     */
    private volatile String mServerUrl;

    public static HistorySportsDataServer getInstance() {
        return sServer;
    }

    /**
     * Base address ending with '/', from the string resource history_server_url.
     */
    public void setServerUrl(String serverUrl) {
        mServerUrl = serverUrl;
    }

    /**
     * The user id for this phone's code: the known one, or a new one for a new code.
     */
    public AccountDataReturnFromServer getUserId(UniqueCode uniqueCode) {
        return post("account", uniqueCode, AccountDataReturnFromServer.class);
    }

    public SaveDataReturnFromServer saveData(SaveDataRequest request) {
        return post("save", request, SaveDataReturnFromServer.class);
    }

    public GetDataReturnFromServer getData(GetDataRequest request) {
        return post("query", request, GetDataReturnFromServer.class);
    }

    /**
     * Sends request as JSON and decodes the reply into replyClass. No address, a non-200 answer or
     * any exception gives null, so callers only check for null and then errorMessage.
     */
    private <T> T post(String path, Object request, Class<T> replyClass) {
        if (mServerUrl == null) {
            Log.d(TAG, "no server address, " + path + " skipped");
            return null;
        }
        HttpURLConnection connection = null;
        try {
            // mServerUrl must end with '/': a base of ".../" and path "save" give ".../save".
            connection = (HttpURLConnection) new URL(mServerUrl + path).openConnection();
            // Connecting may take up to 5 s and each read up to 10 s. A timeout lands in the catch
            // and gives null.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(mGson.toJson(request).getBytes("UTF-8"));
            // The body must be closed before getResponseCode, which waits for the answer.
            out.close();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.d(TAG, path + " answered " + connection.getResponseCode());
                return null;
            }
            Reader in = new InputStreamReader(connection.getInputStream(), "UTF-8");
            T reply = mGson.fromJson(in, replyClass);
            in.close();
            Log.d(TAG, path + " reply:" + reply);
            return reply;
        } catch (Exception e) {
            Log.d(TAG, path + " failed:" + e);
            return null;
        } finally {
            // Runs on every path, including the early null returns, so no connection stays open.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Server reply to a query; sportsdata holds the user's records in the time range.
     */
    public static class GetDataReturnFromServer {
        public String errorMessage;
        public List<HistorySportsData> sportsdata;

        @Override
        public String toString() {
            return "GetDataReturnFromServer{" +
                    "errorMessage='" + errorMessage + '\'' +
                    ", sportsdata=" + sportsdata +
                    '}';
        }
    }
}
