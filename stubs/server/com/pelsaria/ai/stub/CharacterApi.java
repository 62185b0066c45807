// Part of the stand-in server (see StandInServer).
package com.pelsaria.ai.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

public class CharacterApi implements HttpHandler {
    private final AccountBackend accounts;

    public CharacterApi(AccountBackend accounts) {
        this.accounts = accounts;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        StandInServer.json(ex, 404, "{}");
    }
}
