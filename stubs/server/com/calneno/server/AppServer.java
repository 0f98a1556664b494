/*
 * A stand-in for the app's server, for local runs and tests only. It listens on 127.0.0.1 alone
 * and answers what VersionChecker and AppListRequester ask (both POST "{}"):
 *
 *   POST /api/version     the latest version it holds: {"version_code":..,"content":".."}
 *   POST /api/apps        the catalogue, a JSON array of AppInfo objects
 *   GET  /icons/RRGGBB.png a placeholder icon, a 48x48 PNG of that solid colour
 *
 * Both answers are read from the data files beside this one (version.json, catalogue.json), with
 * every "{base}" replaced by the server's own address, so icon URLs follow the port it runs on.
 *
 * Run it on its own from the project folder (port 0 picks any free port):
 *   java stubs/server/com/calneno/server/AppServer.java <port> [data folder]
 */
package com.calneno.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

public class AppServer {

    /** Where the data files are when run from the project folder. */
    public static final String DATA_FOLDER = "stubs/server/com/calneno/server";

    private final HttpServer server;
    private final String baseUrl;
    private final byte[] version;
    private final byte[] catalogue;

    public AppServer(int port, Path folder) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        baseUrl = "http://127.0.0.1:" + getPort();
        version = load(folder.resolve("version.json"));
        catalogue = load(folder.resolve("catalogue.json"));
        server.createContext("/api/version", exchange -> answerPost(exchange, version));
        server.createContext("/api/apps", exchange -> answerPost(exchange, catalogue));
        server.createContext("/icons/", this::answerIcon);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** For example http://127.0.0.1:8080; the two API addresses are this plus /api/version and /api/apps. */
    public String getBaseUrl() {
        return baseUrl;
    }

    private byte[] load(Path file) throws IOException {
        String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        return text.replace("{base}", baseUrl).getBytes(StandardCharsets.UTF_8);
    }

    private void answerPost(HttpExchange exchange, byte[] json) throws IOException {
        if (!exchange.getRequestMethod().equals("POST")) {
            send(exchange, 405, "text/plain", new byte[0]);
            return;
        }
        exchange.getRequestBody().readAllBytes();
        send(exchange, 200, "application/json; charset=utf-8", json);
    }

    private void answerIcon(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/icons/".length());
        if (!name.matches("[0-9a-fA-F]{6}\\.png")) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        int rgb = Integer.parseInt(name.substring(0, 6), 16);
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 48; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(exchange, 200, "image/png", png.toByteArray());
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path folder = Paths.get(args.length > 1 ? args[1] : DATA_FOLDER);
        AppServer appServer = new AppServer(port, folder);
        appServer.start();
        System.out.println("App server stand-in at " + appServer.getBaseUrl());
        System.out.println("  version:  " + appServer.getBaseUrl() + "/api/version");
        System.out.println("  app list: " + appServer.getBaseUrl() + "/api/apps");
    }
}
