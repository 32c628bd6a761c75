// Stand-in for the app's backend: a local HTTP server speaking the app's protocol, answering from
// the data files in stubs/backend/data and from in-memory state (verify codes, users, logs).
package com.quavafen.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendStub {

    private static final Pattern PHONE = Pattern.compile("1\\d{10}");
    private static final long RESEND_INTERVAL_MS = 60 * 1000L;
    private static final long CODE_VALID_MS = 5 * 60 * 1000L;
    private static final int MAX_NICK_LENGTH = 16;

    private final File dataDir;
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;
    private ExecutorService executor;

    // State, guarded by this.
    private final Map<String, String> codes = new HashMap<String, String>();
    private final Map<String, Long> codeSentAt = new HashMap<String, Long>();
    private final Map<String, JSONObject> users = new HashMap<String, JSONObject>();
    private final Map<String, byte[]> avatars = new HashMap<String, byte[]>();
    private final Set<String> signedIn = new HashSet<String>();
    private final List<JSONObject> logs = new ArrayList<JSONObject>();
    private final Map<String, JSONObject> lastBodies = new HashMap<String, JSONObject>();

    public BackendStub(File dataDir) {
        this.dataDir = dataDir;
    }

    /** Starts listening on 127.0.0.1; port 0 picks a free port. */
    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    route(exchange);
                } catch (Exception e) {
                    e.printStackTrace();
                    sendJson(exchange, 500, message("server error: " + e));
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** The last code sent to that phone, null if none. */
    public synchronized String verifyCodeOf(String phone) {
        return codes.get(phone);
    }

    /** Bodies of the loan_service 1000 (log) calls, oldest first. */
    public synchronized List<JSONObject> logs() {
        return new ArrayList<JSONObject>(logs);
    }

    /** The last body posted to that service and funid, null if none. */
    public synchronized JSONObject lastBody(String service, int funid) {
        return lastBodies.get(service + "/" + funid);
    }

    private void route(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
        String[] parts = path.split("/");
        if (parts.length == 2 && parts[0].equals("images")) {
            serveImage(exchange, parts[1]);
            return;
        }
        if (parts.length == 2 && parts[0].equals("avatars")) {
            serveAvatar(exchange, parts[1]);
            return;
        }
        if (parts.length != 2 || !parts[1].equals("common")) {
            sendJson(exchange, 404, message("no route: /" + path));
            return;
        }
        String service = parts[0];
        int funid;
        try {
            funid = Integer.parseInt(queryParam(exchange, "funid"));
        } catch (NumberFormatException e) {
            sendJson(exchange, 400, message("missing or bad funid"));
            return;
        }

        if (service.equals("frontend_blackcard_service")) {
            servePage(exchange, funid);
            return;
        }
        if (!"POST".equals(exchange.getRequestMethod())) {
            sendJson(exchange, 405, message("POST only"));
            return;
        }
        JSONObject body;
        try {
            body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            sendJson(exchange, 400, message("body is not a JSON object"));
            return;
        }
        synchronized (this) {
            lastBodies.put(service + "/" + funid, body);
        }

        JSONObject answer = null;
        if (service.equals("loan_utils") && funid == 7) {
            answer = readJson("ads.json");
            answer.put("time_stamp", System.currentTimeMillis());
        } else if (service.equals("loan_service")) {
            answer = loanService(exchange, funid, body);
        } else if (service.equals("galaxy_service") && funid == 2) {
            answer = cardOrder(exchange, body);
        } else if (service.equals("account_service")) {
            answer = accountService(exchange, funid, body);
        } else {
            sendJson(exchange, 404, message("no route: " + service + " funid " + funid));
            return;
        }
        // A null answer means an error reply was already sent.
        if (answer != null) {
            sendJson(exchange, 200, answer);
        }
    }

    private JSONObject loanService(HttpExchange exchange, int funid, JSONObject body)
            throws IOException, JSONException {
        int type = body.optInt("type", -1);
        if (funid == 41 || (funid == 11 && type == 3)) {
            return readJson("services.json");
        } else if (funid == 10 && type == 15) {
            return readJson("extra_config.json");
        } else if (funid == 58 && type == 1) {
            JSONObject card = findCard("phone", body.optString("phone"));
            JSONObject answer = new JSONObject();
            if (card == null) {
                answer.put("card_status", -1);
            } else {
                answer.put("card_status", card.getInt("card_status"));
                if (card.has("card_id")) {
                    answer.put("card_info", new JSONObject().put("id", card.getInt("card_id")));
                }
            }
            return answer;
        } else if (funid == 58 && type == 9) {
            return readJson("loan.json");
        } else if (funid == 1000) {
            synchronized (this) {
                logs.add(body);
            }
            return new JSONObject().put("status", 0);
        }
        sendJson(exchange, 404, message("no route: loan_service funid " + funid + " type " + type));
        return null;
    }

    private JSONObject cardOrder(HttpExchange exchange, JSONObject body) throws IOException, JSONException {
        JSONObject card = findCard("card_id", String.valueOf(body.optInt("card_id", -1)));
        if (card == null) {
            sendJson(exchange, 404, message("订单不存在"));
            return null;
        }
        // A card with no order yet gets a reply without one.
        JSONObject answer = new JSONObject();
        if (card.has("order_status")) {
            answer.put("galaxyCardOrder", new JSONObject().put("order_status", card.getInt("order_status")));
        }
        return answer;
    }

    private synchronized JSONObject accountService(HttpExchange exchange, int funid, JSONObject body)
            throws IOException, JSONException {
        String phone = body.optString("phone");
        long now = System.currentTimeMillis();
        switch (funid) {
            case 1: {
                int mode = body.optInt("mode", 1);
                if (mode != 1 && mode != 3) {
                    sendJson(exchange, 400, message("mode must be 1 or 3"));
                    return null;
                }
                if (!PHONE.matcher(phone).matches()) {
                    return new JSONObject().put("status", -1);
                }
                Long sentAt = codeSentAt.get(phone);
                if (sentAt != null && now - sentAt < RESEND_INTERVAL_MS) {
                    return new JSONObject().put("status", -2);
                }
                String code = String.format("%06d", random.nextInt(1000000));
                codes.put(phone, code);
                codeSentAt.put(phone, now);
                System.out.println((mode == 3 ? "Voice call to " : "SMS to ") + phone + ": 【黑卡】您的验证码是"
                        + code + "，5分钟内有效。");
                return new JSONObject().put("status", 1);
            }
            case 2: {
                String code = codes.get(phone);
                if (code == null || !code.equals(body.optString("code"))
                        || now - codeSentAt.get(phone) > CODE_VALID_MS) {
                    return new JSONObject().put("status", 1);
                }
                JSONObject user = users.get(phone);
                if (user == null) {
                    user = new JSONObject().put("nick_name", "黑卡用户" + phone.substring(phone.length() - 4))
                            .put("phone", phone).put("account_type", 1);
                    users.put(phone, user);
                }
                signedIn.add(phone);
                return new JSONObject().put("status", 0).put("user", new JSONObject(user.toString()));
            }
            case 3:
                signedIn.remove(phone);
                return new JSONObject().put("status", 0);
            case 4:
            case 5: {
                if (!signedIn.contains(phone)) {
                    sendJson(exchange, 401, message("请先登录"));
                    return null;
                }
                JSONObject user = users.get(phone);
                if (funid == 4) {
                    String nick = body.optString("nick_name").trim();
                    if (nick.isEmpty() || nick.length() > MAX_NICK_LENGTH) {
                        return new JSONObject().put("status", 1);
                    }
                    user.put("nick_name", nick);
                } else {
                    byte[] image;
                    try {
                        image = Base64.getMimeDecoder().decode(body.optString("avatar"));
                    } catch (IllegalArgumentException e) {
                        sendJson(exchange, 400, message("头像数据无效"));
                        return null;
                    }
                    if (image.length == 0) {
                        sendJson(exchange, 400, message("头像为空"));
                        return null;
                    }
                    avatars.put(phone, image);
                    // The query changes with every upload so image caches fetch the new file.
                    user.put("avatar", baseUrl() + "avatars/" + phone + ".png?v=" + now);
                }
                return new JSONObject().put("status", 0).put("user", new JSONObject(user.toString()));
            }
            default:
                sendJson(exchange, 404, message("no route: account_service funid " + funid));
                return null;
        }
    }

    private void servePage(HttpExchange exchange, int funid) throws IOException {
        String page;
        switch (funid) {
            case 22: page = "guide.html"; break;
            case 23: page = "card.html"; break;
            case 24: page = "protocol.html"; break;
            case 25: page = "agreement.html"; break;
            default:
                sendJson(exchange, 404, message("no page for funid " + funid));
                return;
        }
        send(exchange, 200, "text/html; charset=utf-8", readText(page).getBytes(StandardCharsets.UTF_8));
    }

    private void serveImage(HttpExchange exchange, String name) throws IOException {
        File file = new File(new File(dataDir, "images"), name);
        if (name.startsWith(".") || !file.isFile()) {
            sendJson(exchange, 404, message("no image: " + name));
            return;
        }
        send(exchange, 200, "image/png", Files.readAllBytes(file.toPath()));
    }

    private void serveAvatar(HttpExchange exchange, String name) throws IOException {
        byte[] image;
        synchronized (this) {
            image = avatars.get(name.replaceFirst("\\.png$", ""));
        }
        if (image == null) {
            sendJson(exchange, 404, message("no avatar: " + name));
            return;
        }
        send(exchange, 200, "image/png", image);
    }

    /** The card entry whose field (as text) equals value, or null. */
    private JSONObject findCard(String field, String value) throws IOException, JSONException {
        JSONArray cards = readJson("cards.json").getJSONArray("cards");
        for (int i = 0; i < cards.length(); i++) {
            JSONObject card = cards.getJSONObject(i);
            if (value.equals(card.optString(field))) {
                return card;
            }
        }
        return null;
    }

    /** A data file as text, with "{base}" replaced by this server's base URL. */
    private String readText(String name) throws IOException {
        String text = new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8);
        return text.replace("{base}", baseUrl());
    }

    /** A data file as JSON; the parser skips the leading comment. */
    private JSONObject readJson(String name) throws IOException, JSONException {
        return new JSONObject(readText(name));
    }

    private static String queryParam(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && pair.substring(0, eq).equals(name)) {
                    return pair.substring(eq + 1);
                }
            }
        }
        return null;
    }

    private static JSONObject message(String text) {
        try {
            return new JSONObject().put("message", text);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sendJson(HttpExchange exchange, int status, JSONObject json) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(data);
        out.close();
    }
}
