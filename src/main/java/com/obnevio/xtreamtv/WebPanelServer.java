/*
 * Serves a small HTTP panel on port 8080 from one daemon thread, so a browser can manage accounts,
 * the PIN, categories and favorites through MainActivity. Connections are handled one after
 * another on that thread. Each handler reads the request line, skips the headers, splits the path
 * from the query, checks the random key and dispatches to a web* method on the activity. Changes
 * are answered with a 302 redirect back to the panel page that carries the key. stop clears the
 * running flag and closes the listening socket to end the loop.
 */
package com.obnevio.xtreamtv;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

final class WebPanelServer {
    static final int PORT = 8080;
    // Only a request that carries this key, shown on the TV with the panel's address, is served.
    final String key = String.format(Locale.US, "%08x", new SecureRandom().nextInt());

    private final MainActivity activity;
    /**
     * Written by the caller of start/stop and read by the server thread, hence volatile.
     */
    private volatile boolean running;
    /**
     * Assigned on the server thread in loop; stop reads it once into a local.
     */
    private ServerSocket socket;
    private Thread thread;

    WebPanelServer(MainActivity activity) {
        this.activity = activity;
    }

    void start() {
        // Guards against a second server thread; the thread is a daemon, so it does not keep the
        // process alive.
        if (running) return;
        running = true;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                loop();
            }
        }, "MiniXstream-WebPanel");
        thread.setDaemon(true);
        thread.start();
    }

    void stop() {
        running = false;
        try {
            ServerSocket current = socket;
            // Closing makes a blocked accept throw; loop then re-checks running and exits.
            if (current != null) current.close();
        } catch (IOException ignored) {
        }
    }

    private void loop() {
        try {
            // A bind failure lands in the outer catch and is reported only while still running.
            socket = new ServerSocket(PORT);
            activity.onWebPanelStarted(PORT);
            while (running) {
                final Socket client;
                try {
                    client = socket.accept();
                } catch (IOException error) {
                    // A failed accept is skipped; after stop, the while test ends the loop.
                    continue;
                }
                // Runs inline, so a slow client holds up later ones for up to the read timeout.
                handle(client);
            }
        } catch (IOException error) {
            if (running) activity.onWebPanelError(error.getMessage());
        }
    }

    private void handle(Socket client) {
        try {
            // A 10-second read timeout keeps a silent client from blocking the single thread.
            client.setSoTimeout(10000);
            BufferedReader input = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
            String request = input.readLine();
            if (request == null) return;
            // "GET /pin/save?key=k&pin=1 HTTP/1.1" splits so that parts[1] is the target; without
            // one, the target falls back to "/".
            String[] parts = request.split(" ");
            String path = parts.length > 1 ? parts[1] : "/";
            String line;
            // Skip the remaining request headers.
            while ((line = input.readLine()) != null && line.length() > 0) {
            }
            // The body is never read, so the handler acts only on query-string parameters.
            Response response = route(path);
            write(client.getOutputStream(), response);
        } catch (Exception error) {
            try {
                // Any failure becomes a 500 with the message; a failed write (e.g. the connection
                // is already closed) is ignored.
                write(client.getOutputStream(), new Response(500, "text/plain; charset=utf-8", "Hata: " + error.getMessage()));
            } catch (Exception ignored) {
            }
        } finally {
            try {
                // Each connection carries exactly one request and is always closed.
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Splits at the first "?"; every path, including the page itself, needs the key, and an
     * unknown path falls through to the panel HTML.
     */
    private Response route(String target) throws IOException {
        String path = target;
        String query = "";
        int mark = target.indexOf('?');
        if (mark >= 0) {
            path = target.substring(0, mark);
            query = target.substring(mark + 1);
        }
        Map<String, String> data = parse(query);
        // A missing key gives null, which never equals the key, so the request gets a 403.
        if (!key.equals(data.get("key"))) {
            return new Response(403, "text/plain; charset=utf-8", "Web panel anahtarı eksik veya hatalı: TV'de gösterilen adresi açın.");
        }
        if ("/account/save".equals(path)) {
            activity.webSaveAccount(data);
            return redirect("/");
        }
        if ("/account/delete".equals(path)) {
            activity.webDeleteAccount(data.get("id"));
            return redirect("/");
        }
        if ("/pin/save".equals(path)) {
            activity.webSavePin(data.get("pin"));
            return redirect("/");
        }
        if ("/category/save".equals(path)) {
            activity.webSaveCategory(data);
            return redirect("/");
        }
        if ("/category/delete".equals(path)) {
            activity.webDeleteCategory(data.get("id"));
            return redirect("/");
        }
        if ("/favorites/clear".equals(path)) {
            activity.webClearFavorites();
            return redirect("/");
        }
        if ("/favorite/delete".equals(path)) {
            activity.webDeleteFavorite(data.get("type"), data.get("id"));
            return redirect("/");
        }
        return new Response(200, "text/html; charset=utf-8", activity.webPanelHtml());
    }

    private Response redirect(String location) {
        Response response = new Response(302, "text/plain; charset=utf-8", "");
        // Appends the key so the redirected browser stays authorized, e.g. "/?key=" followed by
        // the eight hex digits.
        response.header("Location", location + "?key=" + key);
        return response;
    }

    /**
     * Splits on "&" and then on the first "="; "a=1=2" gives "1=2", a bare "a" maps to "", a
     * repeated name keeps its last value, and URLDecoder turns "+" into a space.
     */
    private Map<String, String> parse(String query) throws IOException {
        LinkedHashMap<String, String> data = new LinkedHashMap<String, String>();
        if (query == null || query.length() == 0) return data;
        String[] pairs = query.split("&");
        for (int i = 0; i < pairs.length; i++) {
            String[] part = pairs[i].split("=", 2);
            String key = decode(part[0]);
            String value = part.length > 1 ? decode(part[1]) : "";
            data.put(key, value);
        }
        return data;
    }

    private String decode(String value) throws IOException {
        return URLDecoder.decode(value == null ? "" : value, "UTF-8");
    }

    private void write(OutputStream output, Response response) throws IOException {
        // Content-Length counts UTF-8 bytes, not characters, since non-ASCII text takes more than
        // one byte per character.
        byte[] body = response.body.getBytes("UTF-8");
        StringBuilder header = new StringBuilder();
        header.append("HTTP/1.1 ").append(response.status).append(" OK\r\n");
        header.append("Content-Type: ").append(response.type).append("\r\n");
        header.append("Content-Length: ").append(body.length).append("\r\n");
        header.append("Cache-Control: no-store\r\n");
        for (Map.Entry<String, String> entry : response.headers.entrySet()) {
            header.append(entry.getKey()).append(": ").append(entry.getValue()).append("\r\n");
        }
        // The empty line ends the headers; the body follows it.
        header.append("\r\n");
        output.write(header.toString().getBytes("UTF-8"));
        output.write(body);
        output.flush();
    }

    /**
     * Headers keep insertion order, and header() returns this so calls can be chained.
     */
    private static final class Response {
        final int status;
        final String type;
        final String body;
        final LinkedHashMap<String, String> headers = new LinkedHashMap<String, String>();

        Response(int status, String type, String body) {
            this.status = status;
            this.type = type;
            this.body = body == null ? "" : body;
        }

        Response header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }
}
