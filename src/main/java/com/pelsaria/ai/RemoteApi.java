/*
 * Talks to the character HTTP API. It builds GET query strings or JSON POST bodies, sends them
 * through request, and maps the JSON replies into plain result objects. Fields in those objects
 * fall back to empty strings, zero or empty lists when a key is missing. The listing call uses the
 * api URL itself, while detail, chat, continue, suggest and TranslatorUtil's translate reach
 * sibling scripts in the same folder through script. Every network method blocks the calling
 * thread and throws on any non-2xx status, with 401 reported separately as "unauthorized".
 */
package com.pelsaria.ai;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Klien character API: daftar, detail, chat, lanjutkan, saran. */
public class RemoteApi {

    /**
     * One entry of a listing page; the defaults stay in place for any key the reply omits.
     */
    public static class RemoteCharacter {
        public String characterId = "";
        public String name = "";
        public String title = "";
        public String avatarUrl = "";
        public List<String> tags = new ArrayList<String>();
        public int numMessages = 0;
        public double rating = 0;
        public String creator = "";
    }

    public static class RemoteCharacterDetail {
        public String name = "";
        public String title = "";
        public String avatarUrl = "";
        public String greeting = "";
        public List<String> tags = new ArrayList<String>();
        public int numMessages = 0;
    }

    public static class PageResult {
        public List<RemoteCharacter> items = new ArrayList<RemoteCharacter>();
        public int totalResults = 0;
    }

    public static class ChatResult {
        /**
         * Null when the reply has no conversation_id or has it as JSON null; see chatResult.
         */
        public String conversationId;
        public String botReply = "";
    }

    public static List<RemoteCharacter> fetchCharacters(String api, int page, String cats,
            String sort, String query) throws Exception {
        // Both list helpers drop totalResults; fetchSearchResults only reorders the parameters
        // before making the same call.
        return fetchCharactersPage(api, page, cats, sort, query).items;
    }

    public static List<RemoteCharacter> fetchSearchResults(String api, String query, int page,
            String cats, String sort) throws Exception {
        return fetchCharactersPage(api, page, cats, sort, query).items;
    }

    /** cats sudah di-encode oleh pemanggil (MainActivity.joinCats), diteruskan apa adanya. */
    public static PageResult fetchCharactersPage(String api, int page, String cats,
            String sort, String query) throws Exception {
        // Example: api ".../get_characters.php", page 2, query "a b", sort "new" gives
        // ".../get_characters.php?page=2&search=a+b&sort=new".
        StringBuilder u = new StringBuilder(api).append("?page=").append(page);
        if (query != null && query.length() > 0) u.append("&search=").append(URLEncoder.encode(query, "UTF-8"));
        if (cats != null && cats.length() > 0) u.append("&cats=").append(cats);
        if (sort != null && sort.length() > 0) u.append("&sort=").append(URLEncoder.encode(sort, "UTF-8"));
        JSONObject o = request("GET", u.toString(), null, null);
        PageResult pr = new PageResult();
        pr.totalResults = o.optInt("total", 0);
        JSONArray arr = o.optJSONArray("characters");
        // A missing characters array gives an empty item list, not an error; an element that is
        // not an object makes getJSONObject throw.
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject c = arr.getJSONObject(i);
            RemoteCharacter rc = new RemoteCharacter();
            rc.characterId = c.optString("character_id", "");
            rc.name = c.optString("name", "");
            rc.title = c.optString("title", "");
            rc.avatarUrl = c.optString("avatar_url", "");
            rc.tags = tags(c);
            rc.numMessages = c.optInt("num_messages", 0);
            rc.rating = c.optDouble("rating", 0);
            rc.creator = c.optString("creator", "");
            pr.items.add(rc);
        }
        return pr;
    }

    public static RemoteCharacterDetail fetchDetail(String token, String api, String id,
            String userName) throws Exception {
        // A null userName is sent as an empty user_name parameter rather than the text "null".
        JSONObject o = request("GET", script(api, "get_character.php") + "?id="
                + URLEncoder.encode(id, "UTF-8") + "&user_name="
                + URLEncoder.encode(userName == null ? "" : userName, "UTF-8"), token, null);
        RemoteCharacterDetail d = new RemoteCharacterDetail();
        d.name = o.optString("name", "");
        d.title = o.optString("title", "");
        d.avatarUrl = o.optString("avatar_url", "");
        d.greeting = o.optString("greeting", "");
        d.tags = tags(o);
        d.numMessages = o.optInt("num_messages", 0);
        return d;
    }

    public static ChatResult sendMessage(String token, String api, String id, String convId,
            String text, String userName, String persona, String engine, String gender,
            String lang) throws Exception {
        JSONObject b = new JSONObject().put("character_id", id).put("conversation_id", convId)
                .put("message", text).put("user_name", userName).put("persona", persona)
                .put("gender", gender).put("engine", engine).put("lang", lang);
        // The token travels in the Authorization header from request, not in the JSON body.
        return chatResult(request("POST", script(api, "chat.php"), token, b));
    }

    public static ChatResult continueChat(String token, String api, String id, String convId,
            String engine, String userName, String lang) throws Exception {
        JSONObject b = new JSONObject().put("character_id", id).put("conversation_id", convId)
                .put("engine", engine).put("user_name", userName).put("lang", lang);
        return chatResult(request("POST", script(api, "continue.php"), token, b));
    }

    public static String getRecommendation(String token, String api, String id, String convId,
            String engine, String lang) throws Exception {
        JSONObject b = new JSONObject().put("character_id", id).put("conversation_id", convId)
                .put("engine", engine).put("lang", lang);
        // Gives an empty string when the reply has no suggestion key.
        return request("POST", script(api, "suggest.php"), token, b).optString("suggestion", "");
    }

    /** Access token sesi akun yang tersimpan, "" kalau belum login. */
    public static String authToken(Context c) {
        Supabase.Session s = Supabase.loadSession(c);
        // The stored token is returned without any expiry check or refresh, so an expired one
        // leads request to throw "unauthorized".
        return (s != null && s.accessToken != null) ? s.accessToken : "";
    }

    /** URL absolut apa adanya; relatif di-resolve terhadap folder API. */
    public static String resolveUrl(String api, String url) {
        if (url == null || url.length() == 0) return "";
        if (url.startsWith("http://") || url.startsWith("https://")) return url;
        try {
            return new URL(new URL(api), url).toString();
        } catch (Exception e) {
            return url;
        }
    }

    /** 1500 -> "1.5K", 1000 -> "1K", 999 -> "999". */
    public static String formatCount(int n) {
        // Locale.US keeps the decimal point a dot on every device; for example 2500000 gives
        // "2.5M" and 3000000 gives "3.0", which trimOne turns into "3M".
        if (n >= 1000000) return trimOne(String.format(Locale.US, "%.1f", n / 1000000.0)) + "M";
        if (n >= 1000) return trimOne(String.format(Locale.US, "%.1f", n / 1000.0)) + "K";
        return String.valueOf(n);
    }

    private static String trimOne(String s) {
        // Only a trailing ".0" is removed, so "1.5" stays as it is.
        return s.endsWith(".0") ? s.substring(0, s.length() - 2) : s;
    }

    /** Script lain ada di folder yang sama dengan get_characters.php. */
    static String script(String api, String name) {
        // Keeps everything up to and including the last slash: ".../api/get_characters.php" plus
        // "chat.php" gives ".../api/chat.php". With no slash, lastIndexOf returns -1 and only the
        // name is returned.
        return api.substring(0, api.lastIndexOf('/') + 1) + name;
    }

    private static List<String> tags(JSONObject o) {
        List<String> list = new ArrayList<String>();
        JSONArray t = o.optJSONArray("tags");
        for (int i = 0; t != null && i < t.length(); i++) list.add(t.optString(i));
        return list;
    }

    private static ChatResult chatResult(JSONObject o) {
        ChatResult r = new ChatResult();
        // isNull is true for both a missing key and JSON null, and both become Java null here.
        r.conversationId = o.isNull("conversation_id") ? null : o.optString("conversation_id");
        r.botReply = o.optString("bot_reply", "");
        return r;
    }

    static JSONObject request(String method, String url, String token, JSONObject body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(15000);
        // Reads may wait up to 60 s, three times Supabase.call's 20 s.
        conn.setReadTimeout(60000);
        // A null or empty token sends no Authorization header at all; translate relies on this by
        // passing null.
        if (token != null && token.length() > 0) conn.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            OutputStream out = conn.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
        }
        int code = conn.getResponseCode();
        // 401 is checked before the general range test so it gets its own message instead of "HTTP
        // 401".
        if (code == 401) throw new Exception("unauthorized");
        if (code < 200 || code >= 300) throw new Exception("HTTP " + code);
        // Any body that is not a JSON object, an array included, makes this constructor throw.
        return new JSONObject(Supabase.read(conn.getInputStream()));
    }
}
