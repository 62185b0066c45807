/*
 * Sends a chat history to a chat-completions style HTTP endpoint and reports the reply text or an
 * error through a callback. chat starts a new thread running ChatTask, which builds a JSON body
 * from the model, the optional system prompt and the newest 20 history messages, posts it, and
 * reads choices[0].message.content from the response. Callbacks run on that worker thread, so
 * callers must switch to the UI thread before touching views.
 */
package com.pelsaria.ai;

import java.io.InputStream;
import java.util.List;

/** Pemanggil OpenAI-compatible /chat/completions — universal ke banyak provider. */
public class OpenAiCompatProvider {

    public interface Callback {
        void onSuccess(String reply);
        void onError(String message);
    }

    private final String baseUrl, apiKey, model;

    /**
     * Null base URL and key become empty strings; a null or empty model falls back to "openai",
     * matching Prefs.DEFAULT_MODEL.
     */
    public OpenAiCompatProvider(String baseUrl, String apiKey, String model) {
        this.baseUrl = baseUrl != null ? baseUrl : "";
        this.apiKey = apiKey != null ? apiKey : "";
        this.model = (model == null || model.length() == 0) ? "openai" : model;
    }

    /** Panggil async di thread terpisah — callback dipanggil dari thread tersebut. */
    public void chat(final String systemPrompt, final List<ChatMessage> history,
                     final Callback cb) {
        new Thread(new ChatTask(systemPrompt, history, cb)).start();
    }

    /**
     * Reads the whole stream in 4 KB chunks, closes it, and decodes the bytes as UTF-8.
     */
    private String readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        while ((n = in.read(b)) != -1) buf.write(b, 0, n);
        in.close();
        return new String(buf.toByteArray(), "UTF-8");
    }

    /**
     * Keeps error bodies readable in the UI: anything over 300 characters is cut to 300 plus an
     * ellipsis.
     */
    private String shorten(String s) {
        if (s == null) return "";
        if (s.length() > 300) return s.substring(0, 300) + "…";
        return s;
    }

    class ChatTask implements Runnable {
        private final Callback callback;
        private final String systemPrompt;
        private final List<ChatMessage> history;
        public void run() {
            java.net.HttpURLConnection conn = null;
            try {
                // Trailing slashes are stripped first, so a base ending in "/v1//" becomes
                // ".../v1/chat/completions".
                String urlStr = baseUrl.replaceAll("/+$", "") + "/chat/completions";
                conn = (java.net.HttpURLConnection) new java.net.URL(urlStr).openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(120000);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                // The Authorization header is sent only when a key is set, so keyless endpoints
                // get no bearer header.
                if (apiKey.length() > 0)
                    conn.setRequestProperty("Authorization", "Bearer " + apiKey);

                org.json.JSONObject body = new org.json.JSONObject();
                body.put("model", model);
                org.json.JSONArray messages = new org.json.JSONArray();
                if (systemPrompt != null && systemPrompt.length() > 0)
                    messages.put(new org.json.JSONObject()
                            .put("role", "system").put("content", systemPrompt));
                // Only the newest 20 history entries are sent, e.g. 25 messages send indices 5 to
                // 24, after the system message.
                for (int i = Math.max(0, history.size() - 20); i < history.size(); i++) {
                    ChatMessage m = history.get(i);
                    messages.put(new org.json.JSONObject()
                            .put("role", m.role).put("content", m.content));
                }
                body.put("messages", messages);

                java.io.OutputStream os = conn.getOutputStream();
                os.write(body.toString().getBytes("UTF-8"));
                os.flush();
                os.close();

                int code = conn.getResponseCode();
                // Non-2xx responses are read from the error stream so the server's message can be
                // shown.
                java.io.InputStream is = (code >= 200 && code < 300)
                        ? conn.getInputStream() : conn.getErrorStream();
                String res = readAll(is);

                if (code >= 200 && code < 300) {
                    org.json.JSONObject resp = new org.json.JSONObject(res);
                    org.json.JSONArray choices = resp.getJSONArray("choices");
                    String content = choices.getJSONObject(0)
                            .getJSONObject("message").getString("content");
                    // Only the first choice is used, with surrounding whitespace trimmed.
                    callback.onSuccess(content.trim());
                } else {
                    callback.onError("HTTP " + code + ": " + shorten(res));
                }
            } catch (Exception e) {
                // Covers network failures and malformed or missing JSON fields alike, using a
                // fixed message when the exception has none.
                String msg = e.getMessage();
                callback.onError(msg != null ? msg : "Koneksi gagal");
            } finally {
                // The connection is disconnected whether the call succeeded or failed.
                if (conn != null) conn.disconnect();
            }
        }

        ChatTask(String systemPrompt, List<ChatMessage> history, Callback cb) {
            this.systemPrompt = systemPrompt;
            this.history = history;
            this.callback = cb;
        }
    }

}
