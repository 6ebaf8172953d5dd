// Stand-in for the game's OneSDK server, not the real one: a small in-memory imitation for local runs.
package com.baidu.mgame.onesdk.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class OneSdkServer {
    private static final int HEARTBEAT_SECONDS = 180;
    private static final int TOTAL_SECONDS = 3600;
    private static final DateTimeFormatter BIRTHDAY =
            DateTimeFormatter.ofPattern("uuuuMMdd").withResolverStyle(ResolverStyle.STRICT);

    private record Order(String orderNo, long payfee, String productcode, String status) {
        Order delivered() {
            return new Order(orderNo, payfee, productcode, "delivered");
        }
    }

    private final HttpServer http;
    private final String prefix;
    private final AtomicInteger orderCounter = new AtomicInteger();
    private final Map<String, Order> orders = Collections.synchronizedMap(new HashMap<>());
    private final Map<String, Integer> ages = Collections.synchronizedMap(new HashMap<>());
    private final Map<String, String> unionIds = Collections.synchronizedMap(new HashMap<>());
    private final Map<String, Integer> playSeconds = Collections.synchronizedMap(new HashMap<>());
    private final Map<String, String> popups = Collections.synchronizedMap(new HashMap<>());

    private OneSdkServer(HttpServer http, String prefix) {
        this.http = http;
        this.prefix = prefix;
    }

    /** Starts a server on localhost at the port of hostUrl (e.g. "http://localhost:8090/"). */
    public static OneSdkServer start(String hostUrl) throws IOException {
        URI uri = URI.create(hostUrl);
        int port = uri.getPort() < 0 ? 80 : uri.getPort();
        String prefix = uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
        if (!prefix.endsWith("/")) {
            prefix += "/";
        }
        HttpServer http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        OneSdkServer server = new OneSdkServer(http, prefix);
        http.createContext(prefix, server::handle);
        http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    /** Sets the body answered for an h5 path such as "h5/afterLogin"; null or "" clears it. */
    public void setPopup(String path, String body) {
        if (body == null || body.isEmpty()) {
            popups.remove(path);
        } else {
            popups.put(path, body);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            path = path.startsWith(prefix) ? path.substring(prefix.length()) : path;
            String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
            if (path.equals("crash/upload")) {
                sendJson(exchange, 200, crashUpload(body));
                return;
            }
            Map<String, String> params = new LinkedHashMap<>();
            parseForm(exchange.getRequestURI().getRawQuery(), params);
            parseForm(body, params);
            System.out.println("OneSdkServer " + path + " " + params);
            if (path.startsWith("h5/")) {
                String popup = popups.get(path);
                send(exchange, 200, "text/plain; charset=utf-8", popup == null ? "" : popup);
                return;
            }
            JSONObject answer = answer(path, params);
            if (answer == null) {
                sendJson(exchange, 404, result(404, "unknown path"));
            } else {
                sendJson(exchange, 200, answer);
            }
        } catch (RuntimeException e) {
            sendJson(exchange, 500, result(500, String.valueOf(e)));
        } finally {
            exchange.close();
        }
    }

    private JSONObject answer(String path, Map<String, String> p) {
        return switch (path) {
            case "user/sessionVerification" -> sessionVerification(p);
            case "order/sync" -> orderSync(p);
            case "order/detail" -> orderDetail(p);
            case "order/delivery" -> orderDelivery(p);
            case "history/save", "statistics/point", "statistics/gameAction" -> ok();
            case "verify/state" -> ok().fluentPut("is_need_verify", 1).fluentPut("is_force_verify", 1)
                    .fluentPut("is_adult_verify", 1).fluentPut("is_identity_verify", 1);
            case "verify/isOpen" -> ok().fluentPut("is_need_verify", 1);
            case "verify/certificationInfo" -> certificationInfo(p);
            case "verify/identity" -> identity(p);
            case "verify/gameState", "verify/getOnlineTime", "verify/onlineTime" ->
                    play(p.get("uid"), HEARTBEAT_SECONDS);
            case "verify/reportDuration" -> play(p.get("uid"), parseSeconds(p.get("duration")));
            default -> null;
        };
    }

    private JSONObject sessionVerification(Map<String, String> p) {
        String token = p.get("token");
        if (isEmpty(token)) {
            return refuse("token is empty");
        }
        JSONObject data = new JSONObject(true).fluentPut("uid", "uc" + Integer.toHexString(token.hashCode()));
        return ok().fluentPut("data", data);
    }

    private JSONObject orderSync(Map<String, String> p) {
        if (isEmpty(p.get("orderNo"))) {
            return refuse("orderNo is empty");
        }
        long payfee = parsePositive(p.get("payfee"));
        if (payfee <= 0) {
            return refuse("payfee must be a positive whole number");
        }
        String number = "OS" + orderCounter.incrementAndGet();
        orders.put(number, new Order(p.get("orderNo"), payfee, p.get("productcode"), "created"));
        return ok().fluentPut("data", number);
    }

    private JSONObject orderDetail(Map<String, String> p) {
        String number = p.get("orderNumber");
        Order order = number == null ? null : orders.get(number);
        if (order == null) {
            return refuse("unknown order");
        }
        JSONObject data = new JSONObject(true).fluentPut("orderNumber", number)
                .fluentPut("orderNo", order.orderNo()).fluentPut("payfee", order.payfee())
                .fluentPut("productcode", order.productcode()).fluentPut("status", order.status());
        return ok().fluentPut("data", data);
    }

    private JSONObject orderDelivery(Map<String, String> p) {
        String number = p.get("oneSDKTradeNo");
        if (number == null || orders.computeIfPresent(number, (k, order) -> order.delivered()) == null) {
            return refuse("unknown order");
        }
        return ok();
    }

    private JSONObject crashUpload(String body) {
        Object reports;
        try {
            reports = JSON.parse(body);
        } catch (RuntimeException e) {
            reports = null;
        }
        if (!(reports instanceof JSONArray array)) {
            System.out.println("OneSdkServer crash/upload not a JSON array");
            return refuse("body is not a JSON array");
        }
        System.out.println("OneSdkServer crash/upload " + array.size());
        return ok().fluentPut("count", array.size());
    }

    private JSONObject certificationInfo(Map<String, String> p) {
        String birthday = p.get("birthday");
        LocalDate born;
        try {
            born = LocalDate.parse(birthday == null ? "" : birthday, BIRTHDAY);
        } catch (DateTimeParseException e) {
            return refuse("birthday must be yyyyMMdd");
        }
        LocalDate today = LocalDate.now();
        if (born.isAfter(today)) {
            return refuse("birthday is in the future");
        }
        int age = (int) ChronoUnit.YEARS.between(born, today);
        int hasAdult = age >= 18 ? 1 : age >= 16 ? 2 : age >= 8 ? 3 : 4;
        String uid = p.get("uid");
        String unionid = "union-" + uid;
        if (uid != null) {
            ages.put(uid, age);
            unionIds.put(uid, unionid);
        }
        return ok().fluentPut("age", age).fluentPut("hasAdult", hasAdult).fluentPut("unionid", unionid);
    }

    private JSONObject identity(Map<String, String> p) {
        String uid = p.get("uid");
        Integer age = uid == null ? null : ages.get(uid);
        if (age == null) {
            return ok().fluentPut("is_realname", "0").fluentPut("is_adult", "0");
        }
        return ok().fluentPut("is_realname", "1").fluentPut("is_adult", age >= 18 ? "1" : "0")
                .fluentPut("age", age).fluentPut("unionid", unionIds.get(uid));
    }

    private JSONObject play(String uid, int seconds) {
        int total = playSeconds.merge(String.valueOf(uid), seconds, Integer::sum);
        return ok().fluentPut("is_use", total < TOTAL_SECONDS ? 1 : 2)
                .fluentPut("total_duration", TOTAL_SECONDS).fluentPut("already_duration", total);
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (isEmpty(form)) {
            return;
        }
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8);
            into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
    }

    /** The value as a positive whole number, or 0 when it is not one. */
    private static long parsePositive(String value) {
        if (value == null || !value.matches("[0-9]{1,18}")) {
            return 0;
        }
        return Long.parseLong(value);
    }

    private static int parseSeconds(String value) {
        return (int) Math.min(parsePositive(value), Integer.MAX_VALUE / 2);
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static JSONObject result(int errno, String errmsg) {
        return new JSONObject(true).fluentPut("errno", errno).fluentPut("errmsg", errmsg);
    }

    private static JSONObject ok() {
        return result(0, "ok");
    }

    private static JSONObject refuse(String errmsg) {
        return result(1, errmsg);
    }

    private static void sendJson(HttpExchange exchange, int status, JSONObject json) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", json.toJSONString());
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body)
            throws IOException {
        byte[] bytes = body.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
