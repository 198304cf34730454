/*
 * Stand-in for the history server of the earphone maker (that server can't be had): a small
 * in-memory HTTP server on 127.0.0.1 that HistorySportsDataServer talks to. Every call is a POST
 * with a JSON body and answers 200 with a JSON body whose errorMessage is "" on success, or the
 * failure text (unknown user, bad JSON, ...):
 *   /account  {"uniqueCode":"AA:BB:.."}                   -> {"errorMessage":"","user":{"uniqueCode":..,"id":1}}
 *             a known code keeps its id, a new code gets the next id.
 *   /save     {"userId":1,"beginTime":..,"endTime":..,"step":..,"heartRate":..}
 *                                                         -> {"errorMessage":"","sportsdata":{..,"itemId":7}}
 *             the record is stored with a new server id (itemId).
 *   /query    {"userId":1,"beginTime":..,"endTime":..}    -> {"errorMessage":"","sportsdata":[{..},..]}
 *             the user's records that begin at or after beginTime and end at or before endTime.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HistoryServerStandIn {

    private final int port;
    private HttpServer server;
    /** unique code -> user id */
    public final Map<String, Integer> users = new LinkedHashMap<String, Integer>();
    /** every stored record, with its itemId */
    public final List<JsonObject> records = new ArrayList<JsonObject>();
    private int nextItemId = 1;

    public HistoryServerStandIn(int port) {
        this.port = port;
    }

    public void start() {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/account", handler("account"));
        server.createContext("/save", handler("save"));
        server.createContext("/query", handler("query"));
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private HttpHandler handler(final String call) {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                JsonObject reply;
                try {
                    JsonObject request = JsonParser.parseReader(
                            new InputStreamReader(exchange.getRequestBody(), "UTF-8")).getAsJsonObject();
                    synchronized (HistoryServerStandIn.this) {
                        reply = answer(call, request);
                    }
                } catch (RuntimeException e) {
                    reply = error("bad request: " + e.getMessage());
                }
                byte[] body = reply.toString().getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        };
    }

    private JsonObject answer(String call, JsonObject request) {
        JsonObject reply = error("");
        if (call.equals("account")) {
            String code = field(request, "uniqueCode").getAsString();
            if (code.isEmpty()) {
                return error("no unique code");
            }
            if (!users.containsKey(code)) {
                users.put(code, users.size() + 1);
            }
            JsonObject user = new JsonObject();
            user.addProperty("uniqueCode", code);
            user.addProperty("id", users.get(code));
            reply.add("user", user);
            return reply;
        }
        int userId = field(request, "userId").getAsInt();
        if (!users.containsValue(userId)) {
            return error("unknown user " + userId);
        }
        if (call.equals("save")) {
            JsonObject record = request.deepCopy();
            record.addProperty("itemId", nextItemId++);
            records.add(record);
            reply.add("sportsdata", record.deepCopy());
            return reply;
        }
        long begin = field(request, "beginTime").getAsLong();
        long end = field(request, "endTime").getAsLong();
        JsonArray found = new JsonArray();
        for (JsonObject record : records) {
            if (record.get("userId").getAsInt() == userId && record.get("beginTime").getAsLong() >= begin
                    && record.get("endTime").getAsLong() <= end) {
                found.add(record.deepCopy());
            }
        }
        reply.add("sportsdata", found);
        return reply;
    }

    private static JsonElement field(JsonObject request, String name) {
        JsonElement value = request.get(name);
        if (value == null || value.isJsonNull()) {
            throw new IllegalArgumentException("missing " + name);
        }
        return value;
    }

    private static JsonObject error(String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("errorMessage", message);
        return reply;
    }
}
