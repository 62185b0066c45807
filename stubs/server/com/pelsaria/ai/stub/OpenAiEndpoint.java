// Part of the stand-in server (see StandInServer): the OpenAI-compatible chat endpoint that
// OpenAiCompatProvider calls. It has no model: the reply is plain text built from the request's
// system prompt and last user turn.
package com.pelsaria.ai.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;

public class OpenAiEndpoint implements HttpHandler {
    @Override
    public void handle(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod()) || !ex.getRequestURI().getPath().endsWith("/chat/completions")) {
            StandInServer.json(ex, 404, "{\"error\":{\"message\":\"not found\"}}");
            return;
        }
        try {
            JSONArray messages = new JSONObject(StandInServer.body(ex)).getJSONArray("messages");
            String system = "";
            String lastUser = "";
            for (int i = 0; i < messages.length(); i++) {
                JSONObject m = messages.getJSONObject(i);
                if ("system".equals(m.optString("role"))) system = m.optString("content");
                if ("user".equals(m.optString("role"))) lastUser = m.optString("content");
            }
            String content = "[" + system + "] " + lastUser;
            JSONObject reply = new JSONObject().put("choices", new JSONArray().put(new JSONObject()
                    .put("index", 0)
                    .put("message", new JSONObject().put("role", "assistant").put("content", content))));
            StandInServer.json(ex, 200, reply.toString());
        } catch (Exception e) {
            StandInServer.json(ex, 400, "{\"error\":{\"message\":\"bad request\"}}");
        }
    }
}
