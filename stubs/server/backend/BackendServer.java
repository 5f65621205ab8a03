/* Stand-in for the app's backend servers (a game's server, not rebuilt): the JDK's HTTP server on this machine,
 * routing on the path alone, with in-memory state. The code's hosts reach it through the hosts file the build writes
 * (target/hosts, given to the JVM as jdk.net.hosts.file); https://api.example and https://www.kidsapp.example are
 * served on 443 with the build's keytool-made certificate (target/backend.jks, the JVM's trust store in tests). */
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BackendServer {
    /** A request's form fields; a handler answers with the JSON object to send, or null for 404. */
    public interface Route {
        Map<String, Object> handle(Map<String, String> form) throws Exception;
    }

    private static BackendServer running;

    private final Map<String, Route> routes = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    public final Accounts accounts = new Accounts();
    public final Uploads uploads = new Uploads(this);
    public final Activities activities = new Activities(this);
    public final Catalogue catalogue;
    private HttpServer http;
    private HttpsServer https;

    /** Starts the stand-in once per JVM (port 80, and 443 where the key store exists). */
    public static synchronized BackendServer start() throws Exception {
        if (running == null) {
            BackendServer server = new BackendServer();
            server.listen(Integer.getInteger("backend.port", 80), Integer.getInteger("backend.tlsPort", 443));
            if (System.getProperty("backend.data") != null) {
                server.offer(Paths.get(System.getProperty("backend.data")));
            }
            running = server;
        }
        return running;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.http.stop(0);
            if (running.https != null) {
                running.https.stop(0);
            }
            running = null;
        }
    }

    BackendServer() throws IOException {
        accounts.register(this);
        uploads.register();
        activities.register();
        catalogue = new Catalogue(this);
        catalogue.register();
    }

    /**
     * Offers what a data file holds (tools/phone.sh's argument, as offers.json): "launchAd", "popupAd", "coupon",
     * "prize" and "menus", a newer "appVersion", and the "files" they name (a served path to a file beside it).
     */
    public void offer(Path file) throws IOException {
        JSONObject data = JSON.parseObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        JSONObject named = data.containsKey("files") ? data.getJSONObject("files") : new JSONObject();
        for (String path : named.keySet()) {
            serveFile(path, Files.readAllBytes(file.resolveSibling(named.getString(path))));
        }
        if (data.containsKey("appVersion")) {
            catalogue.data.getJSONObject("appVersion").putAll(data.getJSONObject("appVersion"));
        }
        for (String key : new String[]{"launchAd", "popupAd", "coupon", "prize", "menus"}) {
            if (data.containsKey(key)) {
                activities.offers.put(key, data.get(key));
            }
        }
    }

    public void route(String path, Route route) {
        routes.put(path, route);
    }

    /** Serves bytes (lesson packages, images) under a path. */
    public void serveFile(String path, byte[] data) {
        files.put(path, data);
    }

    /** Every request's path and form, in arrival order: what the app sent. */
    public List<Map<String, String>> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    private void listen(int port, int tlsPort) throws Exception {
        HttpHandler handler = new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        };
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        http.createContext("/", handler);
        // requests are answered side by side, so a package on its way holds up no other answer
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        String store = System.getProperty("javax.net.ssl.trustStore");
        if (store != null && new java.io.File(store).exists()) {
            char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
            KeyStore keys = KeyStore.getInstance("JKS");
            try (InputStream in = new FileInputStream(store)) {
                keys.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            https = HttpsServer.create(new InetSocketAddress("127.0.0.1", tlsPort), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            https.createContext("/", handler);
            https.setExecutor(Executors.newCachedThreadPool());
            https.start();
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
            Map<String, String> form = parseForm(exchange.getRequestURI().getRawQuery());
            form.putAll(parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
            Map<String, String> logged = new LinkedHashMap<>(form);
            logged.put("_path", path);
            logged.put("_host", String.valueOf(exchange.getRequestHeaders().getFirst("Host")));
            requests.add(logged);
            byte[] file = files.get(path);
            if (file != null && (path.endsWith(".zip") || path.endsWith(".dex"))) {
                sendSlowly(exchange, file);
                return;
            } else if (file != null) {
                send(exchange, 200, "application/octet-stream", file);
                return;
            }
            Route route = routes.get(path);
            Map<String, Object> answer = route == null ? null : route.handle(form);
            if (answer == null) {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, "application/json;charset=utf-8", com.alibaba.fastjson.JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A lesson package comes in ten parts over three seconds, as over a phone's network: its download can be watched and cancelled. */
    private static void sendSlowly(HttpExchange exchange, byte[] body) throws IOException, InterruptedException {
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int part = 0; part < 10; part++) {
                Thread.sleep(300);
                out.write(body, body.length * part / 10, body.length * (part + 1) / 10 - body.length * part / 10);
                out.flush();
            }
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    static Map<String, String> parseForm(String text) throws IOException {
        Map<String, String> form = new HashMap<>();
        if (text == null || text.isEmpty() || text.startsWith("--")) {
            return form;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            form.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return form;
    }

    /** {"result": 1, ...more} */
    public static Map<String, Object> ok(Object... more) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("result", 1);
        for (int i = 0; i + 1 < more.length; i += 2) {
            answer.put(String.valueOf(more[i]), more[i + 1]);
        }
        return answer;
    }

    /** {"result": 0, "description": why} */
    public static Map<String, Object> fail(String description) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("result", 0);
        answer.put("description", description);
        return answer;
    }
}
