// Stand-in for the game's order server, which is not part of this project: a small HTTP server
// on loopback that lists the products, makes orders and takes Google Play receipts for them.
package game.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderServer {
    private final List<String> mIapIds;
    /** Every order made, by _id; a delivered one has the state "delivered". */
    public final Map<String, JSONObject> orders = Collections.synchronizedMap(new LinkedHashMap<>());
    private HttpServer mServer;

    public OrderServer(String... iapIds) {
        mIapIds = Arrays.asList(iapIds);
    }

    /** Starts on a free loopback port and returns the server's URL. */
    public String start() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        mServer = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        mServer.createContext("/iaplist", ex -> reply(ex, () -> new JSONArray(mIapIds).toString()));
        mServer.createContext("/create_order", ex -> reply(ex, () -> createOrder(query(ex))));
        mServer.createContext("/receipt_order_googleplay", ex -> reply(ex, () -> receipt(query(ex))));
        mServer.start();
        return "http://" + loopback.getHostAddress() + ":" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private synchronized String createOrder(Map<String, String> params) throws JSONException {
        String playerID = params.get("playerID");
        String iapID = params.get("iapID");
        if (playerID == null || playerID.isEmpty()) return error("no playerID");
        if (!mIapIds.contains(iapID)) return error("unknown product " + iapID);
        JSONObject order = new JSONObject().put("_id", UUID.randomUUID().toString().replace("-", ""))
                .put("playerID", playerID).put("iapID", iapID).put("serverID", params.get("serverID"))
                .put("state", "created");
        orders.put(order.getString("_id"), order);
        return new JSONObject().put("order", order).toString();
    }

    private synchronized String receipt(Map<String, String> params) throws JSONException {
        JSONObject purchaseData;
        try {
            byte[] data = Base64.getMimeDecoder().decode(params.get("data"));
            purchaseData = new JSONObject(new String(data, StandardCharsets.UTF_8)).getJSONObject("purchaseData");
        } catch (IllegalArgumentException | NullPointerException | JSONException e) {
            return error("bad receipt data");
        }
        JSONObject order = orders.get(purchaseData.optString("developerPayload"));
        if (order == null) return error("no such order");
        if (!order.getString("iapID").equals(purchaseData.optString("productId"))) return error("product does not match the order");
        if ("delivered".equals(order.getString("state"))) return error("order already delivered");
        order.put("state", "delivered").put("purchaseToken", purchaseData.optString("purchaseToken"));
        return new JSONObject().put("order", order).toString();
    }

    private static String error(String err) throws JSONException {
        return new JSONObject().put("err", err).toString();
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> params = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        if (query == null) return params;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private interface Answer {
        String get() throws JSONException;
    }

    private static void reply(HttpExchange ex, Answer answer) throws IOException {
        byte[] bytes;
        try {
            bytes = answer.get().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
