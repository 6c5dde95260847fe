/*
 * Stand-in for the update server (update.example:8080, which stubs/hosts points at this machine):
 * a small HTTP server that serves the newest version's description as JSON at /json/powersaving
 * and the package file it names.
 */
package com.syvovio.update;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class UpdateServer {
    public static final String HOST = "update.example:8080";
    private final HttpServer server;

    /** Serves apk as version versionCode / versionName on this machine's port 8080. */
    public UpdateServer(final int versionCode, final String versionName, final File apk) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
        server.createContext("/json/powersaving", exchange -> {
            try {
                JSONObject version = new JSONObject();
                version.put("version_code", String.valueOf(versionCode));
                version.put("version_name", versionName);
                version.put("file_url", HOST + "/files/" + apk.getName());
                reply(exchange, version.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        });
        server.createContext("/files/" + apk.getName(), exchange -> reply(exchange, Files.readAllBytes(apk.toPath())));
    }

    private static void reply(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }
}
