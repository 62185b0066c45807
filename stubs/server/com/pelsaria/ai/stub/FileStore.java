// Part of the stand-in server (see StandInServer): plain file hosting, e.g. the update APK that
// MainActivity downloads. GET /files/<name> answers the bytes a test put under that name, else 404.
package com.pelsaria.ai.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileStore implements HttpHandler {
    private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();

    public static void put(String name, byte[] data) {
        FILES.put(name, data);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/files/".length());
        byte[] data = FILES.get(name);
        if (data == null) StandInServer.send(ex, 404, "text/plain", "not found".getBytes("UTF-8"));
        else StandInServer.send(ex, 200, "application/octet-stream", data);
    }
}
