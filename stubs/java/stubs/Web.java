/*
 * Stands in for every HTTPS host the app calls: one HttpsServer on 127.0.0.1:443 (property
 * standins.https.port) whose single handler picks a site by the request's Host header. The JVM
 * reaches it through stubs/hosts (-Djdk.net.hosts.file), and trusts its self-signed certificate,
 * whose SAN lists every host of that file, through -Djavax.net.ssl.trustStore.
 *
 * Sites: Customer (customer-api.example, backend.example/zalrevan-admin-api, admin.example terms,
 * app.service.example TV QR login, updates.example manifest), Catalog (backend.example Screen API,
 * iptv.example Xtream API and streams, media-server.example and media.example streams,
 * api.themoviedb.org, app.media-catalog.example cast metadata) and the artwork hosts, which answer
 * a small PNG drawn for each path. Each request is logged as one line: "[web] GET host/path -> 200".
 * The helpers here (Call, Reply, paging, JSON builders, ranged bytes) are shared by the sites.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.Normalizer;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

final class Web {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** One site answers the calls of one or more hosts. */
    interface Site {
        Reply handle(Call call) throws Exception;
    }

    private final HttpsServer server;
    private final Map<String, Site> sites = new LinkedHashMap<>();
    private final Map<String, byte[]> artwork = new ConcurrentHashMap<>();

    Web(int port, String keystore, char[] password, Customer customer, Catalog catalog) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        for (String host : List.of("customer-api.example", "admin.example", "app.service.example", "updates.example")) {
            sites.put(host, customer);
        }
        // backend.example carries both APIs: /zalrevan-admin-api/ and /zalrevan-updates/ are the
        // customer side, everything else the Screen API.
        sites.put("backend.example", call -> call.path.startsWith("/zalrevan-admin-api/") || call.path.startsWith("/zalrevan-updates/")
            ? customer.handle(call) : catalog.handle(call));
        for (String host : List.of("iptv.example", "media-server.example", "media.example", "api.themoviedb.org", "app.media-catalog.example")) {
            sites.put(host, catalog);
        }
        for (String host : List.of("image.tmdb.org", "media.app.example", "media-host.example", "media.api-sports.io")) {
            sites.put(host, this::artwork);
        }
        server = HttpsServer.create(new InetSocketAddress(System.getProperty("standins.address", "127.0.0.1"), port), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newFixedThreadPool(8, runnable -> {
            Thread thread = new Thread(runnable, "standins-web");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::dispatch);
    }

    void start() {
        server.start();
    }

    void stop() {
        server.stop(0);
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        // Standins.offline(true): every host drops the connection unanswered, as a failed network.
        if (Boolean.getBoolean(Standins.OFFLINE)) {
            exchange.close();
            return;
        }
        Call call = new Call(exchange);
        Reply reply;
        try {
            Site site = sites.get(call.host);
            reply = site == null ? Reply.error(404, "unknown_host") : site.handle(call);
            if (reply == null) reply = Reply.error(404, "not_found");
        } catch (Exception error) {
            error.printStackTrace();
            reply = Reply.error(500, "internal_error");
        }
        System.out.println("[web] " + call.method + " " + call.host + call.path + " -> " + reply.status);
        reply.send(exchange, call.method.equals("HEAD"));
    }

    /**
     * Draws a PNG for any image path: posters (w92 to w780, or no size) are 2:3, backdrops (w1280,
     * original, or a name ending in -b) 16:9, badges 64x64. The colour comes from the path's hash, so
     * one path always gives the same picture.
     */
    private Reply artwork(Call call) throws IOException {
        if (!call.path.matches(".*\\.(png|jpe?g|webp)$")) return Reply.error(404, "not_found");
        byte[] png = artwork.get(call.path);
        if (png == null) {
            boolean badge = call.path.contains("badge") || call.path.contains("/teams/");
            boolean wide = call.path.contains("/w1280/") || call.path.contains("/original/") || call.path.matches(".*-b\\.[a-z]+$");
            int width = badge ? 64 : wide ? 160 : 120;
            int height = badge ? 64 : wide ? 90 : 180;
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = image.createGraphics();
            graphics.setColor(Color.getHSBColor((call.path.hashCode() & 0xffff) / 65535f, 0.55f, 0.7f));
            graphics.fillRect(0, 0, width, height);
            graphics.setColor(Color.WHITE);
            graphics.drawRect(2, 2, width - 5, height - 5);
            graphics.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            png = out.toByteArray();
            artwork.put(call.path, png);
        }
        return Reply.bytes(call, png, "image/png");
    }

    /** One request: host without port, decoded path and query, body text. */
    static final class Call {
        final String method;
        final String host;
        final String path;
        final Map<String, String> query = new LinkedHashMap<>();
        final String body;
        final HttpExchange exchange;

        Call(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
            String hostHeader = String.valueOf(exchange.getRequestHeaders().getFirst("Host"));
            host = hostHeader.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            path = exchange.getRequestURI().getPath();
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    if (pair.isEmpty()) continue;
                    int eq = pair.indexOf('=');
                    String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                    query.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        }

        /** The body as a JSON object; a blank or non-object body gives an empty object. */
        JsonObject json() {
            try {
                JsonElement parsed = JsonParser.parseString(body);
                return parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
            } catch (RuntimeException error) {
                return new JsonObject();
            }
        }

        /** The token of "Authorization: Bearer x", or null. */
        String bearer() {
            String value = exchange.getRequestHeaders().getFirst("Authorization");
            return value != null && value.startsWith("Bearer ") ? value.substring(7).trim() : null;
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        String param(String name) {
            String value = query.get(name);
            return value == null || value.isBlank() ? null : value.trim();
        }

        int intParam(String name, int fallback) {
            try {
                return Integer.parseInt(param(name));
            } catch (RuntimeException error) {
                return fallback;
            }
        }

        /** Matches the path against a regex and returns its groups, or null. */
        String[] match(String regex) {
            Matcher matcher = Pattern.compile(regex).matcher(path);
            if (!matcher.matches()) return null;
            String[] groups = new String[matcher.groupCount() + 1];
            for (int i = 0; i <= matcher.groupCount(); i++) groups[i] = matcher.group(i);
            return groups;
        }

        boolean is(String wantedMethod, String wantedPath) {
            return method.equals(wantedMethod) && path.equals(wantedPath);
        }
    }

    /** A status, a content type, a body and extra headers. */
    static final class Reply {
        final int status;
        final byte[] body;
        final String type;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, byte[] body, String type) {
            this.status = status;
            this.body = body;
            this.type = type;
        }

        static Reply json(int status, JsonElement value) {
            return new Reply(status, GSON.toJson(value).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        }

        static Reply ok(JsonElement value) {
            return json(200, value);
        }

        /** {"error": code}, the shape every API of the app reads its error code from. */
        static Reply error(int status, String code) {
            return json(status, obj("error", code));
        }

        static Reply text(int status, String text, String type) {
            return new Reply(status, text.getBytes(StandardCharsets.UTF_8), type);
        }

        /**
         * Bytes with Range support: "bytes=0-4095" gives 206 with "Content-Range: bytes 0-4095/N",
         * "bytes=-500" the last 500 bytes, a range starting past the end 416.
         */
        static Reply bytes(Call call, byte[] data, String type) {
            String range = call.header("Range");
            Matcher matcher = range == null ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range.trim());
            Reply reply;
            if (matcher == null || !matcher.matches() || (matcher.group(1).isEmpty() && matcher.group(2).isEmpty())) {
                reply = new Reply(200, data, type);
            } else {
                long start;
                long end;
                if (matcher.group(1).isEmpty()) {
                    start = Math.max(0, data.length - Long.parseLong(matcher.group(2)));
                    end = data.length - 1;
                } else {
                    start = Long.parseLong(matcher.group(1));
                    end = matcher.group(2).isEmpty() ? data.length - 1 : Math.min(Long.parseLong(matcher.group(2)), data.length - 1);
                }
                if (start >= data.length || end < start) {
                    reply = new Reply(416, new byte[0], type);
                    reply.headers.put("Content-Range", "bytes */" + data.length);
                    return reply;
                }
                byte[] part = new byte[(int) (end - start + 1)];
                System.arraycopy(data, (int) start, part, 0, part.length);
                reply = new Reply(206, part, type);
                reply.headers.put("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
            }
            reply.headers.put("Accept-Ranges", "bytes");
            return reply;
        }

        void send(HttpExchange exchange, boolean head) throws IOException {
            exchange.getResponseHeaders().set("Content-Type", type);
            headers.forEach((name, value) -> exchange.getResponseHeaders().set(name, value));
            if (head) {
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
                exchange.sendResponseHeaders(status, -1);
            } else {
                exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
                if (body.length > 0) exchange.getResponseBody().write(body);
            }
            exchange.close();
        }
    }

    /** Builds a JSON object from name/value pairs; null values are left out. */
    static JsonObject obj(Object... pairs) {
        JsonObject object = new JsonObject();
        for (int i = 0; i + 1 < pairs.length; i += 2) put(object, (String) pairs[i], pairs[i + 1]);
        return object;
    }

    static void put(JsonObject object, String name, Object value) {
        if (value == null) return;
        if (value instanceof JsonElement) object.add(name, (JsonElement) value);
        else if (value instanceof Boolean) object.addProperty(name, (Boolean) value);
        else if (value instanceof Number) object.addProperty(name, (Number) value);
        else object.addProperty(name, value.toString());
    }

    static JsonArray array(Iterable<? extends JsonElement> items) {
        JsonArray array = new JsonArray();
        items.forEach(array::add);
        return array;
    }

    static String str(JsonObject object, String name) {
        JsonElement value = object == null ? null : object.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    /** Lower case without accents, so "Ação" and "acao" compare equal. */
    static String fold(String text) {
        return Normalizer.normalize(text == null ? "" : text, Normalizer.Form.NFD).replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT);
    }

    /**
     * Opaque page cursors: offset 24 becomes "bzoyNA" (base64url of "o:24"). A blank cursor is the
     * first page; an unreadable one gives -1.
     */
    static int offset(String cursor) {
        if (cursor == null || cursor.isBlank()) return 0;
        try {
            String text = new String(Base64.getUrlDecoder().decode(cursor), StandardCharsets.UTF_8);
            return text.startsWith("o:") ? Integer.parseInt(text.substring(2)) : -1;
        } catch (RuntimeException error) {
            return -1;
        }
    }

    static String cursor(int offset) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(("o:" + offset).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * One page of items from the cursor's offset: {items, next_cursor, next_offset, has_more}. The
     * limit is kept within 1..100.
     */
    static Reply page(List<JsonObject> items, String cursor, int limit, JsonObject extra) {
        int start = offset(cursor);
        if (start < 0) return Reply.error(400, "invalid_cursor");
        int size = Math.max(1, Math.min(limit, 100));
        int end = Math.min(items.size(), start + size);
        JsonObject page = extra == null ? new JsonObject() : extra;
        page.add("items", array(start >= items.size() ? List.of() : items.subList(start, end)));
        boolean more = end < items.size();
        put(page, "next_cursor", more ? cursor(end) : null);
        page.addProperty("next_offset", end);
        page.addProperty("has_more", more);
        return Reply.ok(page);
    }
}
