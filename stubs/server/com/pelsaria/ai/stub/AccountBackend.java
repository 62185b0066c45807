// Part of the stand-in server (see StandInServer): a plain stand-in for the hosted sign-in and
// database service. /auth/v1 keeps users and tokens, /rest/v1 keeps the tables profiles,
// chat_sessions, chat_messages and announcements, all in memory, with the filters the app sends
// (col=eq.value, order=col.asc|desc, limit=n). Rows of the user tables belong to the token's user.
package com.pelsaria.ai.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AccountBackend implements HttpHandler {
    /** Lifetime in seconds of the access tokens handed out from now on (a test may lower it). */
    public volatile int expiresIn = 3600;

    private final Map<String, String[]> users = new HashMap<>();        // email -> {id, password}
    private final Map<String, Object[]> accessTokens = new HashMap<>(); // token -> {userId, expiry ms}
    private final Map<String, String> refreshTokens = new HashMap<>();  // token -> userId
    private final Map<String, List<JSONObject>> tables = new HashMap<>();
    private static final Map<String, String[]> KEYS = new HashMap<>();
    static {
        KEYS.put("profiles", new String[]{"user_id"});
        KEYS.put("chat_sessions", new String[]{"user_id", "character_id"});
        KEYS.put("chat_messages", new String[0]);
        KEYS.put("announcements", new String[0]);
    }

    public AccountBackend() {
        for (String t : KEYS.keySet()) tables.put(t, new ArrayList<JSONObject>());
    }

    /** The user of a known, unexpired access token, else null. */
    public synchronized String userIdForToken(String token) {
        Object[] t = token == null ? null : accessTokens.get(token);
        if (t == null || System.currentTimeMillis() >= (Long) t[1]) return null;
        return (String) t[0];
    }

    /** Drops every access and refresh token of the user, as a logout does. */
    public synchronized void revokeTokens(String userId) {
        accessTokens.values().removeIf(t -> t[0].equals(userId));
        refreshTokens.values().removeIf(u -> u.equals(userId));
    }

    /** Adds an active announcement (the app only reads them). */
    public synchronized void addAnnouncement(String title, String message, String imageUrl, String donateUrl, boolean showDonate) {
        try {
            tables.get("announcements").add(new JSONObject().put("title", title).put("message", message)
                    .put("image_url", imageUrl).put("donate_url", donateUrl).put("show_donate", showDonate)
                    .put("active", true).put("created_at", Instant.now().toString()));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        int code;
        String out;
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            // A client whose HTTP stack knows no PATCH tunnels it through POST.
            String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if ("POST".equals(method) && override != null) method = override;
            String body = StandInServer.body(ex);
            synchronized (this) {
                Object[] r = path.startsWith("/auth/v1/") ? auth(ex, method, path.substring(9), body)
                        : rest(ex, method, path.substring(9), body);
                code = (Integer) r[0];
                out = (String) r[1];
            }
        } catch (Exception e) {
            code = 400;
            out = "{\"message\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
        if (out.length() == 0) StandInServer.send(ex, code, "application/json", new byte[0]);
        else StandInServer.json(ex, code, out);
    }

    private static Object[] res(int code, String body) {
        return new Object[]{code, body};
    }

    private static Object[] err(int code, String key, String msg) throws Exception {
        return res(code, new JSONObject().put(key, msg).toString());
    }

    private String bearerUser(HttpExchange ex) {
        String a = ex.getRequestHeaders().getFirst("Authorization");
        return a != null && a.startsWith("Bearer ") ? userIdForToken(a.substring(7)) : null;
    }

    private Object[] auth(HttpExchange ex, String method, String path, String body) throws Exception {
        JSONObject in = body.length() > 0 ? new JSONObject(body) : new JSONObject();
        String grant = StandInServer.query(ex).get("grant_type");
        if ("POST".equals(method) && path.equals("signup")) {
            String email = in.optString("email"), pw = in.optString("password");
            if (users.containsKey(email)) return err(422, "msg", "User already registered");
            if (pw.length() < 6) return err(422, "msg", "Password should be at least 6 characters");
            users.put(email, new String[]{UUID.randomUUID().toString(), pw});
            return res(200, session(email));
        }
        if ("POST".equals(method) && path.equals("token") && "password".equals(grant)) {
            String[] u = users.get(in.optString("email"));
            if (u == null || !u[1].equals(in.optString("password")))
                return err(400, "error_description", "Invalid login credentials");
            return res(200, session(in.optString("email")));
        }
        if ("POST".equals(method) && path.equals("token") && "refresh_token".equals(grant)) {
            String uid = refreshTokens.remove(in.optString("refresh_token"));
            if (uid == null) return err(400, "error_description", "Invalid Refresh Token");
            return res(200, session(emailOf(uid)));
        }
        String uid = bearerUser(ex);
        if (uid == null) return err(401, "msg", "Invalid token");
        if ("POST".equals(method) && path.equals("logout")) {
            revokeTokens(uid);
            return res(204, "");
        }
        if ("PUT".equals(method) && path.equals("user")) {
            String email = emailOf(uid);
            if (in.has("password")) users.get(email)[1] = in.getString("password");
            return res(200, new JSONObject().put("id", uid).put("email", email).toString());
        }
        return err(404, "msg", "Not found");
    }

    private String emailOf(String uid) {
        for (Map.Entry<String, String[]> e : users.entrySet()) if (e.getValue()[0].equals(uid)) return e.getKey();
        return null;
    }

    private String session(String email) throws Exception {
        String uid = users.get(email)[0];
        // Tokens here are random UUID strings, not the signed JWTs the hosted sign-in service
        // issues.
        String access = UUID.randomUUID().toString(), refresh = UUID.randomUUID().toString();
        accessTokens.put(access, new Object[]{uid, System.currentTimeMillis() + expiresIn * 1000L});
        refreshTokens.put(refresh, uid);
        return new JSONObject().put("access_token", access).put("refresh_token", refresh)
                .put("token_type", "bearer").put("expires_in", expiresIn)
                .put("user", new JSONObject().put("id", uid).put("email", email)).toString();
    }

    private Object[] rest(HttpExchange ex, String method, String table, String body) throws Exception {
        List<JSONObject> rows = tables.get(table);
        if (rows == null) return err(404, "message", "relation \"" + table + "\" does not exist");
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String apikey = ex.getRequestHeaders().getFirst("apikey");
        if (apikey == null || auth == null || !auth.startsWith("Bearer ")) return err(401, "message", "No API key");
        String uid = bearerUser(ex);
        boolean anon = auth.substring(7).equals(apikey);
        if (uid == null && !anon) return err(401, "message", "JWT expired or invalid");
        boolean userTable = !table.equals("announcements");
        if (userTable && uid == null) return err(401, "message", "permission denied for table " + table);
        if (!userTable && !"GET".equals(method)) return err(403, "message", "permission denied for table " + table);

        Map<String, String> q = StandInServer.query(ex);
        List<JSONObject> match = new ArrayList<>();
        for (JSONObject row : rows) {
            if (userTable && !uid.equals(row.optString("user_id"))) continue;
            boolean ok = true;
            for (Map.Entry<String, String> f : q.entrySet()) {
                // Only eq. filters are applied. Any other operator, such as gt or in, is skipped
                // and the rows come back unfiltered by it, whereas the hosted REST service applies
                // it.
                if (!f.getValue().startsWith("eq.")) continue;
                if (!String.valueOf(row.opt(f.getKey())).equals(f.getValue().substring(3))) ok = false;
            }
            if (ok) match.add(row);
        }
        if ("GET".equals(method)) {
            String order = q.get("order");
            if (order != null) {
                // Only one order column is honoured: a list such as a.asc,b.desc is not split by
                // column as the hosted service does.
                final String col = order.substring(0, order.lastIndexOf('.'));
                Comparator<JSONObject> c = new Comparator<JSONObject>() {
                    public int compare(JSONObject a, JSONObject b) {
                        Object x = a.opt(col), y = b.opt(col);
                        if (x instanceof Number && y instanceof Number)
                            return Double.compare(((Number) x).doubleValue(), ((Number) y).doubleValue());
                        return String.valueOf(x).compareTo(String.valueOf(y));
                    }
                };
                Collections.sort(match, order.endsWith(".desc") ? c.reversed() : c);
            }
            // Only limit is supported for paging here; an offset parameter is ignored, unlike in
            // the hosted service.
            if (q.containsKey("limit")) match = match.subList(0, Math.min(match.size(), Integer.parseInt(q.get("limit"))));
            return res(200, new JSONArray(match).toString());
        }
        if ("POST".equals(method)) {
            JSONArray in = body.trim().startsWith("[") ? new JSONArray(body) : new JSONArray().put(new JSONObject(body));
            String prefer = ex.getRequestHeaders().getFirst("Prefer");
            boolean merge = prefer != null && prefer.contains("resolution=merge-duplicates");
            for (int i = 0; i < in.length(); i++) {
                JSONObject row = in.getJSONObject(i);
                if (!uid.equals(row.optString("user_id")))
                    return err(403, "message", "new row violates row-level security policy");
                JSONObject existing = merge ? findByKey(rows, table, row) : null;
                if (existing != null) {
                    for (Iterator<String> k = row.keys(); k.hasNext(); ) { String n = k.next(); existing.put(n, row.get(n)); }
                } else if (findByKey(rows, table, row) != null) {
                    return err(409, "message", "duplicate key value violates unique constraint");
                } else {
                    rows.add(row);
                }
            }
            // Inserts always answer 201 with an empty body, even when a Prefer header asks for
            // return=representation. The hosted service answers that request with the stored rows.
            return res(201, "");
        }
        if ("PATCH".equals(method)) {
            JSONObject in = new JSONObject(body);
            for (JSONObject row : match) for (Iterator<String> k = in.keys(); k.hasNext(); ) { String n = k.next(); row.put(n, in.get(n)); }
            // Updates likewise always give 204 with no body, whatever the Prefer header asks.
            return res(204, "");
        }
        if ("DELETE".equals(method)) {
            for (Iterator<JSONObject> it = rows.iterator(); it.hasNext(); ) if (match.contains(it.next())) it.remove();
            return res(204, "");
        }
        return err(405, "message", "Method not allowed");
    }

    /** The stored row with the same table key, or null (tables without a key never match). */
    private static JSONObject findByKey(List<JSONObject> rows, String table, JSONObject row) {
        String[] key = KEYS.get(table);
        if (key.length == 0) return null;
        for (JSONObject r : rows) {
            boolean same = true;
            for (String k : key) if (!String.valueOf(r.opt(k)).equals(String.valueOf(row.opt(k)))) same = false;
            if (same) return r;
        }
        return null;
    }
}
