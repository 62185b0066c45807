// Part of the stand-in server (see StandInServer): a plain stand-in for the character API. The
// catalogue comes from stubs/data/characters.json (read from the working directory), conversations
// are kept in memory, and replies, suggestions and translations are plain text built from the
// request (no model). Every avatar path serves stubs/data/avatar.png.
package com.pelsaria.ai.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CharacterApi implements HttpHandler {
    private static final int PAGE_SIZE = 12;
    private static final List<String> LANGS = Arrays.asList("id", "en", "es", "pt", "fr", "de", "ja", "ko");
    private final AccountBackend accounts;
    private final List<JSONObject> catalogue = new ArrayList<>();
    /** conversation_id -> messages ("user: ..." / "bot: ...") */
    private final Map<String, List<String>> conversations = new HashMap<>();

    public CharacterApi(AccountBackend accounts) {
        this.accounts = accounts;
        try {
            JSONArray arr = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/data/characters.json")), StandardCharsets.UTF_8));
            for (int i = 0; i < arr.length(); i++) catalogue.add(arr.getJSONObject(i));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String script = path.substring(path.lastIndexOf('/') + 1);
            Map<String, String> q = StandInServer.query(ex);
            if (path.contains("/avatars/")) {
                StandInServer.send(ex, 200, "image/png", Files.readAllBytes(Paths.get("stubs/data/avatar.png")));
            } else if (script.equals("get_characters.php")) {
                list(ex, q);
            } else if (script.equals("get_character.php")) {
                JSONObject c = find(q.get("id"));
                if (c == null) { StandInServer.json(ex, 404, "{\"error\":\"not found\"}"); return; }
                JSONObject d = card(c).put("greeting", c.getString("greeting").replace("{{user}}", q.getOrDefault("user_name", "")));
                StandInServer.json(ex, 200, d.toString());
            } else if (script.equals("translate.php")) {
                JSONObject b = new JSONObject(StandInServer.body(ex));
                if (!LANGS.contains(b.getString("target"))) { StandInServer.json(ex, 400, "{\"error\":\"unsupported target\"}"); return; }
                StandInServer.json(ex, 200, new JSONObject().put("translated", "[" + b.getString("target") + "] " + b.getString("text")).toString());
            } else if (script.equals("chat.php") || script.equals("continue.php") || script.equals("suggest.php")) {
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                if (auth == null || !auth.startsWith("Bearer ") || accounts.userIdForToken(auth.substring(7)) == null) {
                    StandInServer.json(ex, 401, "{\"error\":\"unauthorized\"}");
                    return;
                }
                converse(ex, script, new JSONObject(StandInServer.body(ex)));
            } else {
                StandInServer.json(ex, 404, "{}");
            }
        } catch (Exception e) {
            StandInServer.json(ex, 400, "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
        }
    }

    private void list(HttpExchange ex, Map<String, String> q) throws Exception {
        List<JSONObject> hits = new ArrayList<>();
        String search = q.getOrDefault("search", "").toLowerCase();
        String cats = q.getOrDefault("cats", "");
        List<String> want = cats.isEmpty() ? Collections.<String>emptyList() : Arrays.asList(cats.split(","));
        for (JSONObject c : catalogue) {
            String text = (c.getString("name") + " " + c.getString("title")).toLowerCase();
            List<String> tags = new ArrayList<>();
            JSONArray t = c.getJSONArray("tags");
            for (int i = 0; i < t.length(); i++) tags.add(t.getString(i));
            if (text.contains(search) && tags.containsAll(want)) hits.add(c);
        }
        Comparator<JSONObject> order = null;
        switch (q.getOrDefault("sort", "")) {
            case "popular": order = Comparator.comparingInt((JSONObject c) -> c.optInt("num_messages")); break;
            case "top_rated": order = Comparator.comparingDouble((JSONObject c) -> c.optDouble("rating")); break;
            case "latest": order = Comparator.comparing((JSONObject c) -> c.optString("created")); break;
            case "trending": order = Comparator.comparingDouble((JSONObject c) -> c.optDouble("rating") * c.optInt("num_messages")); break;
        }
        if (order != null) hits.sort(order.reversed());
        int page = Math.max(1, Integer.parseInt(q.getOrDefault("page", "1")));
        JSONArray out = new JSONArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(hits.size(), page * PAGE_SIZE); i++) {
            JSONObject c = hits.get(i);
            out.put(card(c).put("rating", c.optDouble("rating")).put("creator", c.optString("creator")));
        }
        StandInServer.json(ex, 200, new JSONObject().put("total", hits.size()).put("characters", out).toString());
    }

    private void converse(HttpExchange ex, String script, JSONObject b) throws Exception {
        JSONObject c = find(b.optString("character_id"));
        if (c == null) { StandInServer.json(ex, 404, "{\"error\":\"not found\"}"); return; }
        String name = c.getString("name");
        String cid = b.optString("conversation_id", "");
        List<String> conv = conversations.get(cid);
        if (conv == null) {
            if (!script.equals("chat.php")) { StandInServer.json(ex, 404, "{\"error\":\"no conversation\"}"); return; }
            cid = UUID.randomUUID().toString();
            conv = new ArrayList<>();
            conversations.put(cid, conv);
        }
        if (script.equals("suggest.php")) {
            String last = conv.isEmpty() ? name : conv.get(conv.size() - 1);
            StandInServer.json(ex, 200, new JSONObject().put("suggestion", "Tell me more about: " + last).toString());
            return;
        }
        String reply;
        if (script.equals("chat.php")) {
            conv.add(b.optString("message"));
            reply = name + " (to " + b.optString("user_name") + "): you said \"" + b.optString("message") + "\"";
        } else {
            reply = name + " continues (" + conv.size() + " messages so far).";
        }
        conv.add(reply);
        StandInServer.json(ex, 200, new JSONObject().put("conversation_id", cid).put("bot_reply", reply).toString());
    }

    private JSONObject find(String id) {
        for (JSONObject c : catalogue) if (c.optString("character_id").equals(id)) return c;
        return null;
    }

    private static JSONObject card(JSONObject c) throws Exception {
        return new JSONObject().put("character_id", c.getString("character_id")).put("name", c.getString("name"))
                .put("title", c.getString("title")).put("avatar_url", c.getString("avatar_url"))
                .put("tags", c.getJSONArray("tags")).put("num_messages", c.getInt("num_messages"));
    }
}
