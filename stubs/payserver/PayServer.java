package payserver;

import android.util.Base64;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

import payconfig.AesCipher;
import payconfig.PayUtils;

/**
 * Stand-in for the payment server, which can't be had here: a small HTTP server on 127.0.0.1 that
 * serves the merchants, countries, SPs, profiles and ads of server_data.json, with its own address
 * in every URL it hands out. It speaks the SDK's wire format (AES/CBC bodies in base64 with the
 * Encrypt-Index and Encrypt-Digest headers), keeps orders, and answers every order as pending:
 * only a caller's own markPaid or markFailed ends one.
 */
public class PayServer {
    private static final int PENDING = 2;

    private final SecureRandom random = new SecureRandom();
    private final byte[][] keys = new byte[3][];
    private final Map<Long, Order> orders = new ConcurrentHashMap<>();
    private final AtomicLong nextOrderId = new AtomicLong(1000);
    private HttpServer server;
    private JSONObject data;
    private String base;
    private volatile boolean corrupt;

    private static class Order {
        String appKey;
        String cpId;
        String cpOrderId;
        double amount;
        String currency;
        int paymentResult = PENDING;
        String message = "Payment pending";
        long payTime;
        String lastData;
    }

    /**
     * Starts listening on a free port of 127.0.0.1 and returns the base URL, ending in "service/".
     */
    public String start() throws IOException {
        for (int i = 0; i < keys.length; i++) {
            keys[i] = new byte[16];
            random.nextBytes(keys[i]);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/service/";
        data = new JSONObject(new String(readAll(PayServer.class.getResourceAsStream("server_data.json")),
                StandardCharsets.UTF_8).replace("{base}", base));
        server.createContext("/service/", this::handle);
        server.start();
        return base;
    }

    public void stop() {
        server.stop(0);
    }

    public void markPaid(long orderId) {
        Order order = orders.get(orderId);
        order.paymentResult = 0;
        order.message = "Payment successful";
        order.payTime = System.currentTimeMillis();
    }

    public void markFailed(long orderId, String message) {
        Order order = orders.get(orderId);
        order.paymentResult = 1;
        order.message = message;
    }

    /**
     * From now on every encrypted answer is corrupted on its way: one bit of its body flips after
     * its Encrypt-Digest was taken.
     */
    public void corruptAnswers() {
        corrupt = true;
    }

    /**
     * The last data that a confirmation recorded for the order, or null.
     */
    public String lastData(long orderId) {
        return orders.get(orderId).lastData;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring("/service/".length());
            String[] parts = path.split("/");
            if (path.equals("api/v1/keys")) {
                sendKeys(ex);
            } else if (path.equals("api/v1/profiles")) {
                JSONObject params = decrypt(ex);
                if (params == null) {
                    return;
                }
                JSONObject merchant = findMerchant(params);
                if (merchant == null) {
                    sendEncrypted(ex, 403, result(1, "Unknown merchant", null));
                } else {
                    sendEncrypted(ex, 200, result(0, "success", config(merchant)));
                }
            } else if (parts.length == 3 && parts[0].equals("sp") && parts[2].equals("pay")) {
                JSONObject params = decrypt(ex);
                if (params != null) {
                    sendEncrypted(ex, 200, params.has("lastData") ? confirm(params) : pay(Long.parseLong(parts[1]), params));
                }
            } else if (parts.length == 3 && parts[0].equals("sp") && parts[2].equals("query")) {
                JSONObject params = decrypt(ex);
                if (params != null) {
                    Order order = findOrder(params);
                    sendEncrypted(ex, 200, order == null ? result(1, "Unknown order", null)
                            : result(0, "success", orderData(params.getLong("orderId"), order)));
                }
            } else if (parts.length == 2 && parts[0].equals("pay") && orders.containsKey(Long.parseLong(parts[1]))) {
                Order order = orders.get(Long.parseLong(parts[1]));
                send(ex, 200, "text/html", ("<html><body><h3>Order " + parts[1] + "</h3><p>" + order.amount + " "
                        + order.currency + "</p><p>" + order.message + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
            } else if (parts.length == 5 && path.startsWith("api/v1/ads/")) {
                JSONArray ads = data.getJSONObject("ads").optJSONArray(parts[3] + "/" + parts[4]);
                send(ex, 200, "application/json", (ads == null ? "[]" : ads.toString()).getBytes(StandardCharsets.UTF_8));
            } else if (parts.length == 2 && parts[0].equals("img")
                    && PayServer.class.getResource("img/" + parts[1]) != null) {
                send(ex, 200, "image/png", readAll(PayServer.class.getResourceAsStream("img/" + parts[1])));
            } else {
                send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void sendKeys(HttpExchange ex) throws IOException {
        JSONArray list = new JSONArray();
        for (byte[] key : keys) {
            StringBuilder hex = new StringBuilder();
            for (byte b : key) {
                hex.append(String.format("%02x", b));
            }
            list.put(new JSONObject().put("hex", hex.toString()).put("base64", Base64.encodeToString(key, Base64.NO_WRAP)));
        }
        JSONObject body = result(0, "success", new JSONObject().put("version", 1).put("keys", list));
        send(ex, 200, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject config(JSONObject merchant) {
        JSONArray ids = merchant.getJSONArray("profiles");
        JSONArray profiles = new JSONArray();
        JSONArray all = data.getJSONArray("profiles");
        for (int i = 0; i < all.length(); i++) {
            for (int j = 0; j < ids.length(); j++) {
                if (all.getJSONObject(i).getLong("id") == ids.getLong(j)) {
                    profiles.put(all.getJSONObject(i));
                }
            }
        }
        return new JSONObject()
                .put("supportedSp", data.getJSONArray("sps"))
                .put("supportedCountries", data.getJSONArray("countries"))
                .put("cpInfo", merchant.getJSONObject("cpInfo"))
                .put("profiles", profiles);
    }

    private JSONObject pay(long spId, JSONObject params) {
        JSONObject merchant = findMerchant(params);
        if (merchant == null) {
            return result(1, "Unknown merchant", null);
        }
        JSONObject profiles = config(merchant);
        JSONArray list = profiles.getJSONArray("profiles");
        double amount = params.getDouble("amount");
        String currency = params.optString("currency");
        for (int i = 0; i < list.length(); i++) {
            JSONObject p = list.getJSONObject(i);
            if (p.getLong("spId") != spId || !p.getString("countryCode").equals(params.optString("countryCode"))) {
                continue;
            }
            JSONArray currencies = p.getJSONArray("currencyInfo");
            for (int j = 0; j < currencies.length(); j++) {
                JSONObject c = currencies.getJSONObject(j);
                if (c.getString("currency").equals(currency)
                        && Double.parseDouble(c.getString("min")) <= amount && amount <= Double.parseDouble(c.getString("max"))) {
                    Order order = new Order();
                    order.appKey = params.getString("appKey");
                    order.cpId = params.getString("cpId");
                    order.cpOrderId = params.optString("cpOrderId");
                    order.amount = amount;
                    order.currency = currency;
                    long orderId = nextOrderId.incrementAndGet();
                    orders.put(orderId, order);
                    return result(0, "success", new JSONObject().put("orderId", orderId)
                            .put("status", PENDING).put("webUrl", base + "pay/" + orderId));
                }
            }
            return result(1, "Amount or currency not supported: " + amount + " " + currency, null);
        }
        return result(1, "No profile for SP " + spId + " in " + params.optString("countryCode"), null);
    }

    private JSONObject confirm(JSONObject params) {
        Order order = findOrder(params);
        if (order == null) {
            return result(1, "Unknown order", null);
        }
        order.lastData = params.getString("lastData");
        return result(0, "success", orderData(params.getLong("orderId"), order));
    }

    private Order findOrder(JSONObject params) {
        Order order = orders.get(params.optLong("orderId"));
        if (order == null || !order.appKey.equals(params.optString("appKey")) || !order.cpId.equals(params.optString("cpId"))) {
            return null;
        }
        return order;
    }

    private JSONObject orderData(long orderId, Order order) {
        return new JSONObject().put("amount", order.amount).put("currency", order.currency)
                .put("paymentResult", order.paymentResult).put("cpOrderId", order.cpOrderId)
                .put("orderId", orderId).put("message", order.message).put("payTime", order.payTime);
    }

    private JSONObject findMerchant(JSONObject params) {
        JSONArray merchants = data.getJSONArray("merchants");
        for (int i = 0; i < merchants.length(); i++) {
            JSONObject m = merchants.getJSONObject(i);
            if (m.getString("appKey").equals(params.optString("appKey")) && m.getString("cpId").equals(params.optString("cpId"))) {
                return m;
            }
        }
        return null;
    }

    private static JSONObject result(int status, String message, JSONObject body) {
        JSONObject result = new JSONObject().put("status", status).put("message", message);
        if (body != null) {
            result.put("data", body);
        }
        return result;
    }

    /**
     * The request's params, or null after answering 400 when the index or digest is wrong.
     */
    private JSONObject decrypt(HttpExchange ex) throws IOException {
        byte[] encrypted = Base64.decode(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), Base64.NO_WRAP);
        String index = ex.getRequestHeaders().getFirst("Encrypt-Index");
        if (index == null || !index.matches("\\d+") || Integer.parseInt(index) >= keys.length
                || !PayUtils.md5Hex(encrypted).equals(ex.getRequestHeaders().getFirst("Encrypt-Digest"))) {
            send(ex, 400, "text/plain", "\"Bad encryption headers\"".getBytes(StandardCharsets.UTF_8));
            return null;
        }
        byte[] plain = new AesCipher(keys[Integer.parseInt(index)]).decrypt(encrypted);
        return new JSONObject(new String(plain, StandardCharsets.UTF_8));
    }

    private void sendEncrypted(HttpExchange ex, int code, JSONObject body) throws IOException {
        int index = random.nextInt(keys.length);
        byte[] encrypted = new AesCipher(keys[index]).encrypt(body.toString());
        ex.getResponseHeaders().set("Encrypted", "true");
        ex.getResponseHeaders().set("Encrypt-Index", String.valueOf(index));
        ex.getResponseHeaders().set("Encrypt-Digest", PayUtils.md5Hex(encrypted));
        if (corrupt) {
            encrypted[0] ^= 1;
        }
        ex.getResponseHeaders().set("Encrypt-Version", "1");
        send(ex, code, "application/json", ("\"" + Base64.encodeToString(encrypted, Base64.NO_WRAP) + "\"")
                .getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
