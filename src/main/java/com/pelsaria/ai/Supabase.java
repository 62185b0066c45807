/*
 * Wraps the account backend's HTTP endpoints: sign-up, password sign-in and token refresh under
 * /auth/v1, and tables for profiles, chat sessions, chat messages and announcements under
 * /rest/v1, queried with filters like user_id=eq.<id>. Auth replies pass through store, which
 * writes the tokens and an absolute expiry time into a private SharedPreferences file. loadSession
 * reads that file back, and ensureSession refreshes the session when it is within 30 seconds of
 * expiry. Every request goes through call, which sends the apikey header plus a bearer token and
 * turns error statuses into exceptions that carry the backend's message.
 */
package com.pelsaria.ai;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Account and cloud client: sign-in over /auth/v1, the user's profile, chat sessions and messages
 * over /rest/v1. Every method blocks; callers run them on their own threads.
 */
public class Supabase {
    /**
     * Sent as the apikey header on every request, and as the bearer token when a call has no user
     * token.
     */
    private static final String ANON_KEY = "pelsaria-anon-key";
    /**
     * This file holds only session keys, so clearSession can wipe the whole file.
     */
    private static final String FILE = "supabase_session";

    public static class Session {
        public String userId, email, accessToken, refreshToken;
        /**
         * An absolute wall-clock time in milliseconds, not a duration; store adds expires_in
         * seconds to the current time.
         */
        public long expiresAt;
    }

    public static class Profile {
        public String userName, persona, gender;
    }

    /** Fields are never null. */
    public static class ChatSession {
        public String characterId = "", characterName = "", avatarUrl = "";
    }

    public static class Announcement {
        public String title = "", message = "", imageUrl = "", donateUrl = "";
        public boolean showDonate;
    }

    /** Base address, read on each call so it can be pointed elsewhere at run time. */
    private static String base() {
        // The default applies whenever the system property is unset.
        return System.getProperty("supabase.url", "https://accounts.example");
    }

    // ---- Auth ----

    public static Session signUp(Context c, String email, String password) throws Exception {
        JSONObject b = new JSONObject().put("email", email).put("password", password);
        // store throws when the reply lacks user, id, access_token or refresh_token, and in that
        // case nothing is saved.
        return store(c, new JSONObject(call("POST", "/auth/v1/signup", null, b.toString(), null)));
    }

    public static Session signIn(Context c, String email, String password) throws Exception {
        JSONObject b = new JSONObject().put("email", email).put("password", password);
        return store(c, new JSONObject(call("POST", "/auth/v1/token?grant_type=password", null, b.toString(), null)));
    }

    public static Session loadSession(Context c) {
        SharedPreferences p = prefs(c);
        // Only the presence of access_token decides whether a session exists; the other fields may
        // be null, and expires_at defaults to 0, which makes ensureSession refresh at once.
        if (p.getString("access_token", null) == null) return null;
        Session s = new Session();
        s.userId = p.getString("user_id", null);
        s.email = p.getString("email", null);
        s.accessToken = p.getString("access_token", null);
        s.refreshToken = p.getString("refresh_token", null);
        s.expiresAt = p.getLong("expires_at", 0);
        return s;
    }

    /** The stored session, refreshed first when its token has (nearly) expired; null when none is usable. */
    public static Session ensureSession(Context c) {
        Session s = loadSession(c);
        // Example: with expiresAt 20 s away, now is not below expiresAt - 30000, so a refresh
        // runs; with 60 s left, the stored session is returned as is.
        if (s == null || System.currentTimeMillis() < s.expiresAt - 30000) return s;
        try {
            JSONObject b = new JSONObject().put("refresh_token", s.refreshToken);
            return store(c, new JSONObject(call("POST", "/auth/v1/token?grant_type=refresh_token", null, b.toString(), null)));
        } catch (Exception e) {
            // A refused refresh ends the session; a network failure keeps it for a later try.
            if (!(e instanceof IOException)) clearSession(c);
            // In both cases the caller gets null, even when the stored session was kept.
            return null;
        }
    }

    public static boolean isLoggedIn(Context c) {
        // No expiry check is made, so a stored but expired token still counts as logged in.
        return loadSession(c) != null;
    }

    public static void clearSession(Context c) {
        prefs(c).edit().clear().apply();
    }

    /** Best-effort logout at the backend; the local session is cleared in any case. */
    public static void signOut(Context c, Session s) {
        if (s != null) {
            // A failed or refused logout call is ignored so that the local clear below always
            // runs.
            try { call("POST", "/auth/v1/logout", s.accessToken, "{}", null); } catch (Exception ignored) { }
        }
        clearSession(c);
    }

    public static void updatePassword(Session s, String password) throws Exception {
        // Uses the session's token as given; it is not refreshed here.
        call("PUT", "/auth/v1/user", s.accessToken, new JSONObject().put("password", password).toString(), null);
    }

    // ---- Profile ----

    /** The user's profile, or null when none was saved yet. */
    public static Profile getProfile(Session s) throws Exception {
        // The user id is URL-encoded by enc, and a null id is sent as an empty value.
        JSONArray a = new JSONArray(call("GET", "/rest/v1/profiles?user_id=eq." + enc(s.userId), s.accessToken, null, null));
        if (a.length() == 0) return null;
        JSONObject o = a.getJSONObject(0);
        Profile p = new Profile();
        // Missing columns default to "User", "" and "Male".
        p.userName = o.optString("user_name", "User");
        p.persona = o.optString("persona", "");
        p.gender = o.optString("gender", "Male");
        return p;
    }

    public static void upsertProfile(Session s, String userName, String persona, String gender) throws Exception {
        JSONObject b = new JSONObject().put("user_id", s.userId).put("user_name", userName)
                .put("persona", persona).put("gender", gender);
        // The Prefer header asks PostgREST to merge into the existing row when the key already
        // exists, instead of failing on the duplicate.
        call("POST", "/rest/v1/profiles", s.accessToken, b.toString(), "resolution=merge-duplicates");
    }

    // ---- Chat sessions ----

    private static String chatFilter(Session s, String characterId) {
        // Example: userId "u1" and characterId "c 1" give "?user_id=eq.u1&character_id=eq.c+1".
        return "?user_id=eq." + enc(s.userId) + "&character_id=eq." + enc(characterId);
    }

    /** The conversation id stored for this character, or null when there is none. */
    public static String findConversationId(Session s, String characterId) throws Exception {
        JSONArray a = new JSONArray(call("GET", "/rest/v1/chat_sessions" + chatFilter(s, characterId), s.accessToken, null, null));
        // Both no row and a row whose conversation_id is JSON null give null; only the first row
        // is read.
        if (a.length() == 0 || a.getJSONObject(0).isNull("conversation_id")) return null;
        return a.getJSONObject(0).getString("conversation_id");
    }

    public static List<ChatSession> getChatSessions(Session s) throws Exception {
        JSONArray a = new JSONArray(call("GET", "/rest/v1/chat_sessions?user_id=eq." + enc(s.userId), s.accessToken, null, null));
        List<ChatSession> list = new ArrayList<ChatSession>();
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            ChatSession cs = new ChatSession();
            cs.characterId = str(o, "character_id");
            cs.characterName = str(o, "character_name");
            cs.avatarUrl = str(o, "avatar_url");
            list.add(cs);
        }
        return list;
    }

    public static void insertChatSession(Session s, String characterId, String conversationId,
                                         String characterName, String avatarUrl) throws Exception {
        JSONObject b = new JSONObject().put("user_id", s.userId).put("character_id", characterId)
                .put("conversation_id", conversationId).put("character_name", characterName)
                .put("avatar_url", avatarUrl == null ? "" : avatarUrl);
        call("POST", "/rest/v1/chat_sessions", s.accessToken, b.toString(), "resolution=merge-duplicates");
    }

    public static void updateChatSessionMeta(Session s, String characterId, String characterName, String avatarUrl) throws Exception {
        JSONObject b = new JSONObject().put("character_name", characterName).put("avatar_url", avatarUrl);
        call("PATCH", "/rest/v1/chat_sessions" + chatFilter(s, characterId), s.accessToken, b.toString(), null);
    }

    public static void deleteChatSession(Session s, String characterId) throws Exception {
        call("DELETE", "/rest/v1/chat_sessions" + chatFilter(s, characterId), s.accessToken, null, null);
    }

    // ---- Chat messages ----

    /** The character's messages, oldest first. */
    public static List<ChatMessage> getChatMessages(Session s, String characterId) throws Exception {
        JSONArray a = new JSONArray(call("GET", "/rest/v1/chat_messages" + chatFilter(s, characterId) + "&order=ts.asc",
                s.accessToken, null, null));
        List<ChatMessage> list = new ArrayList<ChatMessage>();
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            ChatMessage m = new ChatMessage();
            // A missing role counts as "user" and a missing ts as 0.
            m.role = o.optString("role", "user");
            m.content = str(o, "content");
            m.ts = o.optLong("ts", 0);
            list.add(m);
        }
        return list;
    }

    public static void insertChatMessage(Session s, String characterId, String role, String content, long ts) throws Exception {
        JSONObject b = new JSONObject().put("user_id", s.userId).put("character_id", characterId)
                .put("role", role).put("content", content).put("ts", ts);
        call("POST", "/rest/v1/chat_messages", s.accessToken, b.toString(), null);
    }

    /** Replaces the content of the message with this role and time stamp. */
    public static void updateChatMessage(Session s, String characterId, String role, long ts, String content) throws Exception {
        // Every row that matches all four filters gets the new content, so role and ts together
        // act as the message key.
        call("PATCH", "/rest/v1/chat_messages" + chatFilter(s, characterId) + "&role=eq." + enc(role) + "&ts=eq." + ts,
                s.accessToken, new JSONObject().put("content", content).toString(), null);
    }

    public static void deleteChatMessages(Session s, String characterId) throws Exception {
        call("DELETE", "/rest/v1/chat_messages" + chatFilter(s, characterId), s.accessToken, null, null);
    }

    public static void deleteAllChatData(Session s) throws Exception {
        // Messages are deleted first; if this call throws, the sessions are left untouched.
        call("DELETE", "/rest/v1/chat_messages?user_id=eq." + enc(s.userId), s.accessToken, null, null);
        call("DELETE", "/rest/v1/chat_sessions?user_id=eq." + enc(s.userId), s.accessToken, null, null);
    }

    // ---- Announcements ----

    /** The newest active announcement, or null when there is none or it can't be read. */
    public static Announcement getActiveAnnouncement() {
        try {
            JSONArray a = new JSONArray(call("GET", "/rest/v1/announcements?active=eq.true&order=created_at.desc&limit=1",
                    null, null, null));
            if (a.length() == 0) return null;
            JSONObject o = a.getJSONObject(0);
            Announcement ann = new Announcement();
            ann.title = str(o, "title");
            ann.message = str(o, "message");
            ann.imageUrl = str(o, "image_url");
            ann.donateUrl = str(o, "donate_url");
            ann.showDonate = o.optBoolean("show_donate", false);
            return ann;
        } catch (Exception e) {
            // Any failure, network or parsing, gives null rather than an exception.
            return null;
        }
    }

    // ---- Plumbing ----

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    private static Session store(Context c, JSONObject o) throws Exception {
        JSONObject user = o.getJSONObject("user");
        Session s = new Session();
        s.userId = user.getString("id");
        s.email = user.optString("email", null);
        s.accessToken = o.getString("access_token");
        s.refreshToken = o.getString("refresh_token");
        // expires_in is in seconds: 3600, which is also the default when the key is missing, gives
        // now + 3,600,000 ms.
        s.expiresAt = System.currentTimeMillis() + o.optLong("expires_in", 3600) * 1000L;
        prefs(c).edit().putString("user_id", s.userId).putString("email", s.email)
                .putString("access_token", s.accessToken).putString("refresh_token", s.refreshToken)
                .putLong("expires_at", s.expiresAt).apply();
        return s;
    }

    private static String str(JSONObject o, String key) {
        // isNull is checked first because optString returns the text "null" for a JSON null value.
        return o.isNull(key) ? "" : o.optString(key, "");
    }

    private static String enc(String v) {
        // A failed encoding gives an empty value, so callers never see an exception from here.
        try { return URLEncoder.encode(v == null ? "" : v, "UTF-8"); } catch (Exception e) { return ""; }
    }

    /** One request; returns the body, or throws an Exception with the backend's message on an error status. */
    private static String call(String method, String path, String token, String body, String prefer) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(base() + path).openConnection();
        try {
            try {
                con.setRequestMethod(method);
            } catch (ProtocolException e) {
                // Some HttpURLConnection implementations know no PATCH: tunnel it through POST.
                con.setRequestMethod("POST");
                con.setRequestProperty("X-HTTP-Method-Override", method);
            }
            con.setConnectTimeout(15000);
            con.setReadTimeout(20000);
            con.setRequestProperty("apikey", ANON_KEY);
            // Calls made without a user token are sent with the anon key as the bearer.
            con.setRequestProperty("Authorization", "Bearer " + (token != null ? token : ANON_KEY));
            if (prefer != null) con.setRequestProperty("Prefer", prefer);
            if (body != null) {
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/json");
                OutputStream out = con.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            int code = con.getResponseCode();
            // For error statuses the body comes from getErrorStream; read returns "" when that
            // stream is null.
            String text = read(code >= 400 ? con.getErrorStream() : con.getInputStream());
            if (code >= 400) {
                String msg = text;
                try {
                    JSONObject o = new JSONObject(text);
                    // Looks for the first present key in this order: msg, error_description,
                    // message, error; if none is present, the raw body is kept.
                    msg = o.optString("msg", o.optString("error_description", o.optString("message", o.optString("error", text))));
                } catch (Exception ignored) { }
                // An empty error body gives "HTTP " plus the status code, for example "HTTP 404".
                throw new Exception(msg.length() > 0 ? msg : "HTTP " + code);
            }
            // An empty successful body, for example from a DELETE or PATCH, becomes "[]" so
            // callers that parse a JSONArray still work.
            return text.length() > 0 ? text : "[]";
        } finally {
            // Runs on every path, including the error exceptions thrown above.
            con.disconnect();
        }
    }

    /** The whole stream as UTF-8 text, "" for none; RemoteApi reads its answers with it too. */
    static String read(InputStream in) throws IOException {
        // A null stream is treated as an empty body.
        if (in == null) return "";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        in.close();
        // All bytes are decoded in one pass, so a multi-byte UTF-8 character split across two 8 KB
        // reads still decodes correctly.
        return new String(out.toByteArray(), "UTF-8");
    }
}
