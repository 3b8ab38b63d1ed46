// Stand-in for the Weibo and WeChat API servers, serving users from a JSON data file.
// Used by the library's tests and example in place of the real services.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer {
    private final HttpServer server;
    private final Map<Long, JSONObject> weiboUsers = new LinkedHashMap<>();
    private final Map<String, JSONObject> weixinByOpenid = new HashMap<>();
    private final Map<String, JSONObject> weixinByCode = new HashMap<>();
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    public StandInServer(int port, File dataFile) throws IOException {
        try {
            JSONObject data = new JSONObject(Files.readString(dataFile.toPath(), StandardCharsets.UTF_8));
            JSONArray weibo = data.optJSONArray("weibo");
            for (int i = 0; weibo != null && i < weibo.length(); i++) {
                JSONObject user = weibo.getJSONObject(i);
                weiboUsers.put(user.getLong("id"), user);
            }
            JSONArray weixin = data.optJSONArray("weixin");
            for (int i = 0; weixin != null && i < weixin.length(); i++) {
                JSONObject user = weixin.getJSONObject(i);
                weixinByOpenid.put(user.getString("openid"), user);
                weixinByCode.put(user.getString("code"), user);
            }
        } catch (JSONException e) {
            throw new IOException("bad data file " + dataFile, e);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject reply;
        try {
            Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
            switch (exchange.getRequestURI().getPath()) {
                case "/2/users/show.json": {
                    // The access_token parameter is never checked for the Weibo paths here, while
                    // the Weibo API rejects calls without a valid token.
                    JSONObject user = weiboUser(q.get("uid"));
                    reply = user == null ? weiboUnknown() : withoutFriends(user);
                    break;
                }
                case "/2/friendships/friends/bilateral.json": {
                    JSONObject user = weiboUser(q.get("uid"));
                    reply = user == null ? weiboUnknown() : bilateral(user, q);
                    break;
                }
                case "/sns/oauth2/access_token": {
                    // Only code is read, and the same code gives the same user on every call,
                    // while WeChat also checks appid, secret and grant_type and accepts a code
                    // only once.
                    JSONObject user = weixinByCode.get(q.getOrDefault("code", ""));
                    if (user == null) {
                        reply = wxError(40029, "invalid code");
                    } else {
                        String refresh = token();
                        refreshTokens.put(refresh, user.getString("openid"));
                        reply = issue(user.getString("openid"), refresh);
                    }
                    break;
                }
                case "/sns/oauth2/refresh_token": {
                    String refresh = q.getOrDefault("refresh_token", "");
                    String openid = refreshTokens.get(refresh);
                    reply = openid == null ? wxError(40030, "invalid refresh_token") : issue(openid, refresh);
                    break;
                }
                case "/sns/userinfo": {
                    String openid = accessTokens.get(q.getOrDefault("access_token", ""));
                    JSONObject user = openid == null ? null : weixinByOpenid.get(openid);
                    if (user == null || !openid.equals(q.get("openid"))) {
                        reply = wxError(40001, "invalid credential");
                    } else {
                        reply = new JSONObject();
                        for (String key : new String[] {"openid", "nickname", "sex", "province", "city", "headimgurl"}) {
                            reply.put(key, user.opt(key));
                        }
                    }
                    break;
                }
                default:
                    reply = new JSONObject().put("error", "not found");
            }
            if (reply.has("error")) {
                status = reply.has("error_code") ? 400 : 404;
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) {
            return q;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return q;
    }

    private static int intParam(Map<String, String> q, String name, int fallback) {
        try {
            return Integer.parseInt(q.get(name));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private JSONObject weiboUser(String uid) {
        try {
            return weiboUsers.get(Long.parseLong(uid));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static JSONObject weiboUnknown() throws JSONException {
        return new JSONObject().put("error", "User does not exists!").put("error_code", 20003);
    }

    private static JSONObject withoutFriends(JSONObject user) throws JSONException {
        JSONObject copy = new JSONObject(user.toString());
        copy.remove("friends");
        return copy;
    }

    private JSONObject bilateral(JSONObject user, Map<String, String> q) throws JSONException {
        List<JSONObject> friends = new ArrayList<>();
        JSONArray ids = user.optJSONArray("friends");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject friend = weiboUsers.get(ids.getLong(i));
            if (friend != null) {
                friends.add(friend);
            }
        }
        int count = intParam(q, "count", 50);
        int page = intParam(q, "page", 1);
        long from = Math.max(0L, (long) (page - 1) * count);
        JSONArray users = new JSONArray();
        for (long i = from; i < friends.size() && i < from + count; i++) {
            users.put(withoutFriends(friends.get((int) i)));
        }
        return new JSONObject().put("users", users).put("total_number", friends.size());
    }

    private JSONObject issue(String openid, String refresh) throws JSONException {
        String access = token();
        // Tokens are never removed, so they stay valid past the 7200 seconds given in expires_in,
        // unlike WeChat's.
        accessTokens.put(access, openid);
        return new JSONObject().put("access_token", access).put("expires_in", 7200)
                .put("refresh_token", refresh).put("openid", openid).put("scope", "snsapi_userinfo");
    }

    private static JSONObject wxError(int code, String message) throws JSONException {
        return new JSONObject().put("errcode", code).put("errmsg", message);
    }

    private String token() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println(server.url());
    }
}
