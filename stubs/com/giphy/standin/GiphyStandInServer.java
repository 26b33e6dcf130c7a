/*
 * Stand-in for the GIPHY search API, a server that can't be had here. It serves on this machine
 * the GIF files of one folder (stubs/giphy): GET /v1/gifs/search?q=... answers, in GIPHY's JSON
 * shape, the GIFs whose file names contain the search words, and GET /media/<name> serves a file.
 * Runs and tests point the app's "randc.giphy.api" setting at searchAddress().
 */
package com.giphy.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

public class GiphyStandInServer {

    private final HttpServer server;
    private final File folder;

    private GiphyStandInServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v1/gifs/search", this::search);
        server.createContext("/media/", this::media);
        server.start();
    }

    public static GiphyStandInServer start(File folder) throws IOException {
        return new GiphyStandInServer(folder);
    }

    public String searchAddress() {
        return base() + "/v1/gifs/search";
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Ignores api_key and every parameter but q, so a request without a key is answered, unlike
     * GIPHY, which rejects it. Each hit carries only an id and images.original with url and size,
     * without the pagination and meta objects GIPHY adds.
     */
    private void search(HttpExchange exchange) throws IOException {
        String query = "";
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            if (pair.startsWith("q=")) query = URLDecoder.decode(pair.substring(2), "UTF-8").trim().toLowerCase(Locale.ROOT);
        }
        StringBuilder json = new StringBuilder("{\"data\":[");
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".gif"));
        boolean first = true;
        for (File file : files == null ? new File[0] : files) {
            String name = file.getName().substring(0, file.getName().length() - 4);
            if (query.isEmpty() || !name.toLowerCase(Locale.ROOT).contains(query)) continue;
            if (!first) json.append(',');
            first = false;
            json.append("{\"id\":\"").append(name).append("\",\"images\":{\"original\":{\"url\":\"")
                    .append(base()).append("/media/").append(file.getName())
                    .append("\",\"size\":\"").append(file.length()).append("\"}}}");
        }
        json.append("]}");
        send(exchange, 200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void media(HttpExchange exchange) throws IOException {
        File file = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
        if (!file.isFile()) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, "image/gif", Files.readAllBytes(file.toPath()));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
