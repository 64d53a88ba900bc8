/*
 * Stand-in for the ad server (the real one can't be had here). A plain JDK HTTP server that serves
 * what the SDK asks of it: dbGold/deviceRegister.do, getMaterials.do (ads of a position from
 * inventory/positionN.json), transmitResult.do, postActivityInfo.do, media/ (placeholder files)
 * and track/ (impression and click urls, logged). The `key` parameter is decrypted with the
 * secret of `appkey` (apps.properties); an unknown appkey gets {"code":2,"msg":"appkey not exist"}.
 * Start by hand: java -cp target/test-classes adsserver.AdsServer [port] [dir]
 */
package adsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class AdsServer {

    private final HttpServer server;
    private final File dir;
    private final Properties apps = new Properties();
    private final String adkey = UUID.randomUUID().toString();
    private final List<String> paths = new ArrayList<>();
    private final List<Map<String, String>> params = new ArrayList<>();
    private volatile boolean trackingAvailable = true;

    private AdsServer(int port, File dir) throws IOException {
        this.dir = dir;
        try (FileReader reader = new FileReader(new File(dir, "apps.properties"))) {
            apps.load(reader);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static AdsServer start(int port, File dir) throws IOException {
        return new AdsServer(port, dir);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** While false, tracking urls answer 404 (an outage of the tracking host). */
    public void setTrackingAvailable(boolean available) {
        trackingAvailable = available;
    }

    /** Forgets the requests seen so far. */
    public synchronized void clear() {
        paths.clear();
        params.clear();
    }

    /** The parameters (with the decrypted `key` ones) of each request whose path ends with the suffix. */
    public synchronized List<Map<String, String>> seen(String suffix) {
        List<Map<String, String>> result = new ArrayList<>();
        for (int i = 0; i < paths.size(); i++) {
            if (paths.get(i).endsWith(suffix)) {
                result.add(params.get(i));
            }
        }
        return result;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String answer = path.startsWith("/dbGold/") ? answer(path.substring("/dbGold/".length()), query) : null;
        synchronized (this) {
            paths.add(path);
            params.add(query);
        }
        if (path.startsWith("/media/")) {
            File file = new File(dir, path.substring(1));
            if (file.isFile()) {
                send(exchange, 200, Files.readAllBytes(file.toPath()));
            } else {
                send(exchange, 404, new byte[0]);
            }
        } else if (path.startsWith("/track/")) {
            send(exchange, trackingAvailable ? 200 : 404, "ok".getBytes(StandardCharsets.UTF_8));
        } else if (answer != null) {
            send(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 404, new byte[0]);
        }
        System.out.println("ads-server: " + path + " " + query);
    }

    private String answer(String call, Map<String, String> query) throws IOException {
        String secret = apps.getProperty(String.valueOf(query.get("appkey")));
        if (secret == null) {
            return "{\"code\":2,\"msg\":\"appkey not exist\"}";
        }
        String text;
        try {
            text = decrypt(secret, query.get("key"));
        } catch (Exception e) {
            return "{\"code\":3,\"msg\":\"key invalid\"}";
        }
        query.putAll(parsePairs(text));
        switch (call) {
            case "getMaterials.do":
                File file = new File(dir, "inventory/position" + query.get("adposition") + ".json");
                String ads = file.isFile() ? inventory(file) : "[]";
                return "{\"code\":0,\"adkey\":\"" + adkey + "\",\"ads\":" + ads + "}";
            case "transmitResult.do":
                return "{\"code\":0,\"msg\":\"" + (knownAd(query.get("adid")) ? "available" : "unavailable") + "\"}";
            case "deviceRegister.do":
            case "postActivityInfo.do":
                return "{\"code\":0,\"msg\":\"ok\"}";
            default:
                return "{\"code\":1,\"msg\":\"unknown call\"}";
        }
    }

    private String inventory(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("{base}", baseUrl());
    }

    private boolean knownAd(String adid) throws IOException {
        Pattern pattern = Pattern.compile("\"adid\":\\s*\"([^\"]*)\"");
        File[] files = new File(dir, "inventory").listFiles();
        for (File file : files == null ? new File[0] : files) {
            Matcher matcher = pattern.matcher(inventory(file));
            while (matcher.find()) {
                if (matcher.group(1).equals(adid)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String decrypt(String secret, String text) throws Exception {
        byte[] key = MessageDigest.getInstance("MD5").digest(secret.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        return new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
    }

    /** The SDK's "{name:value,name:value}" text. */
    private static Map<String, String> parsePairs(String text) {
        Map<String, String> result = new HashMap<>();
        for (String pair : text.replaceAll("^\\{|\\}$", "").split(",")) {
            int colon = pair.indexOf(':');
            if (colon > 0) {
                result.put(pair.substring(0, colon), pair.substring(colon + 1));
            }
        }
        return result;
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> result = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                result.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return result;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File dir = new File(args.length > 1 ? args[1] : "stubs/ads-server");
        System.out.println("ads-server stand-in at " + start(port, dir).baseUrl());
    }
}
