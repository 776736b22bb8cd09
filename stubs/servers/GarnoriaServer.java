/*
 * Stand-in for the Garnoria positioning server: an HTTP server on a loopback port. The SDK calls
 * the base URL that the system property garnoria.prod.url names (url("/") here).
 * - POST /api/sdk/license is the licence server: it refuses every request (403).
 * - POST /api/sdk/site {venueId}: the site folder <venueId>/ of the sites folder, its version
 *   (version.json's data_version), the URL of its package, and the config (string values) and
 *   maps of <venueId>.json beside it. GET /package/<venueId>.zip is that folder, zipped.
 * - PUT /survey/...: an upload signed in x-api-key as "<key>.<Base64 SHA-256 of key and
 *   x-disposition>" is stored under the traces folder (200); another signature is refused (401).
 * - GET /api/service/traces?limit&page&appId: the files of the traces folder with the app id in
 *   their path, a page (from 0) at a time; GET /survey/... returns one of them.
 * - POST /fisone/inference {wifi, site}: the floor of the site whose Wi-Fi fingerprints
 *   (WifiData/FingerprintData/<floor>/fingerprint.txt, lines "x,y,bssid,rssi") best match the scan
 *   at one reference point, and that floor's share of the floors' matches as floorProb.
 */
package servers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Runs one catch-all context on a free loopback port, where handle routes by path, and for
 * /survey/ by method and by whether the file exists, to a helper that writes one response through
 * send. A RuntimeException, IOException or NoSuchAlgorithmException from any helper becomes a 400
 * carrying the exception text. Site and trace replies wrap their JSON in a "data" object through
 * envelope, and the package and download links come from url, so they point back to this same
 * server. In fisone a floor scores as its best reference point: take a scan that hears one access
 * point at -60. A point on floor 1 heard it at -65, so floor 1 scores 25, and floor 2 scores 75.
 * Floor 2 wins with floorProb 75 / 100 = 0.75.
 */
public final class GarnoriaServer implements Closeable {
    private static final String JSON = "application/json";

    private final HttpServer server;
    private final File sites;
    private final File traces;

    public GarnoriaServer(File sites, File traces) throws IOException {
        this.sites = sites;
        this.traces = traces;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException | IOException | NoSuchAlgorithmException e) {
                send(exchange, 400, "text/plain", String.valueOf(e));
            }
        });
        server.start();
    }

    /** The URL of path on this server. */
    public String url(String path) {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException, NoSuchAlgorithmException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        String text = new String(body, StandardCharsets.UTF_8);
        if (path.equals("/api/sdk/license")) {
            send(exchange, 403, JSON, "{\"message\":\"licence refused\"}");
        } else if (path.equals("/api/sdk/site")) {
            site(exchange, JsonParser.parseString(text).getAsJsonObject().get("venueId").getAsString());
        } else if (path.startsWith("/package/") && path.endsWith(".zip")) {
            zip(exchange, new File(sites, path.substring("/package/".length(), path.length() - ".zip".length())));
        } else if (path.equals("/api/service/traces")) {
            traces(exchange);
        } else if (path.startsWith("/survey/") && method.equals("PUT")) {
            upload(exchange, new File(traces, path), body);
        } else if (path.startsWith("/survey/") && new File(traces, path).isFile()) {
            File file = new File(traces, path);
            String type = path.endsWith(".gz") ? "application/gzip" : path.endsWith(".csv") ? "text/csv" : "application/octet-stream";
            send(exchange, 200, type, Files.readAllBytes(file.toPath()));
        } else if (path.equals("/fisone/inference")) {
            fisone(exchange, JsonParser.parseString(text).getAsJsonObject());
        } else {
            send(exchange, 404, JSON, "{\"message\":\"not found\"}");
        }
    }

    private void site(HttpExchange exchange, String venueId) throws IOException {
        File folder = new File(sites, venueId);
        if (!folder.isDirectory()) {
            send(exchange, 404, JSON, "{\"message\":\"no such venue\"}");
            return;
        }
        JsonObject venue = read(new File(sites, venueId + ".json"));
        JsonObject data = new JsonObject();
        data.addProperty("version", Long.parseLong(read(new File(folder, "version.json")).get("data_version").getAsString()));
        data.addProperty("url", url("/package/" + venueId + ".zip"));
        data.addProperty("config", venue.get("config").toString());
        data.add("maps", venue.get("maps"));
        send(exchange, 200, JSON, envelope(data));
    }

    private void zip(HttpExchange exchange, File folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(folder.toPath())) {
            // each folder's entry ("name/") before its files, as zip tools write them
            for (Path file : (Iterable<Path>) files.skip(1)::iterator) {
                String name = folder.toPath().relativize(file).toString().replace(File.separatorChar, '/');
                zip.putNextEntry(new ZipEntry(Files.isDirectory(file) ? name + "/" : name));
                if (!Files.isDirectory(file)) {
                    Files.copy(file, zip);
                }
                zip.closeEntry();
            }
        }
        send(exchange, 200, "application/zip", bytes.toByteArray());
    }

    private void upload(HttpExchange exchange, File file, byte[] content) throws IOException, NoSuchAlgorithmException {
        String key = exchange.getRequestHeaders().getFirst("x-api-key");
        String disposition = exchange.getRequestHeaders().getFirst("x-disposition");
        int dot = key.lastIndexOf('.');
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest((key.substring(0, Math.max(dot, 0)) + disposition).getBytes(StandardCharsets.UTF_8));
        if (dot < 0 || !key.substring(dot + 1).equals(Base64.getEncoder().encodeToString(digest))) {
            send(exchange, 401, JSON, "{\"message\":\"bad signature\"}");
            return;
        }
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        send(exchange, 200, JSON, "{}");
    }

    private void traces(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
            String[] nameValue = pair.split("=", 2);
            query.put(nameValue[0], URLDecoder.decode(nameValue.length > 1 ? nameValue[1] : "", StandardCharsets.UTF_8));
        }
        int limit = Integer.parseInt(query.get("limit"));
        int page = Integer.parseInt(query.get("page"));
        List<Path> files;
        try (Stream<Path> all = Files.walk(traces.toPath())) {
            files = all.filter(Files::isRegularFile)
                    .filter(file -> ("/" + traces.toPath().relativize(file) + "/").contains("/" + query.get("appId") + "/"))
                    .sorted().collect(Collectors.toList());
        }
        JsonArray content = new JsonArray();
        for (Path file : files.subList(Math.min(page * limit, files.size()), Math.min((page + 1) * limit, files.size()))) {
            JsonObject trace = new JsonObject();
            trace.addProperty("traceId", file.getFileName().toString());
            trace.addProperty("appId", query.get("appId"));
            trace.addProperty("dlUrl", url("/" + traces.toPath().relativize(file).toString().replace(File.separatorChar, '/')));
            trace.addProperty("fileSize", Files.size(file));
            trace.addProperty("date", Files.getLastModifiedTime(file).toString());
            content.add(trace);
        }
        JsonObject pagination = new JsonObject();
        pagination.addProperty("total", files.size());
        pagination.addProperty("totalPage", (files.size() + limit - 1) / limit);
        JsonObject data = new JsonObject();
        data.add("content", content);
        data.add("pagination", pagination);
        send(exchange, 200, JSON, envelope(data));
    }

    private void fisone(HttpExchange exchange, JsonObject request) throws IOException {
        File site = new File(sites, request.get("site").getAsString());
        // The scan: "<uid><time>", then one "BSSID,RSSI" a field, tab-separated.
        String[] fields = request.getAsJsonArray("wifi").get(0).getAsString().split("\t");
        Map<String, Integer> scan = new HashMap<>();
        for (int i = 1; i < fields.length; i++) {
            String[] pair = fields[i].split(",");
            scan.put(pair[0].trim().toLowerCase(Locale.ROOT), Integer.parseInt(pair[1].trim()));
        }
        JsonObject data = new JsonObject();
        double best = 0;
        double total = 0;
        for (JsonElement floor : read(new File(site, "info.json")).getAsJsonArray("floors")) {
            File fingerprints = new File(site, "WifiData/FingerprintData/" + floor.getAsString() + "/fingerprint.txt");
            // each reference point "x,y" with the rssi of each access point heard there
            Map<String, Map<String, Integer>> points = new HashMap<>();
            for (String line : fingerprints.isFile() ? Files.readAllLines(fingerprints.toPath()) : List.<String>of()) {
                String[] f = line.split(",");
                if (f.length == 4) {
                    points.computeIfAbsent(f[0].trim() + "," + f[1].trim(), point -> new HashMap<>())
                            .put(f[2].trim().toLowerCase(Locale.ROOT), Integer.parseInt(f[3].trim()));
                }
            }
            // a point's match: 30 for each access point heard at the same rssi, 1 less a dB apart
            double score = 0;
            for (Map<String, Integer> heard : points.values()) {
                double match = 0;
                for (Map.Entry<String, Integer> ap : scan.entrySet()) {
                    Integer rssi = heard.get(ap.getKey());
                    match += rssi == null ? 0 : Math.max(0, 30 - Math.abs(ap.getValue() - rssi));
                }
                score = Math.max(score, match);
            }
            total += score;
            if (score > best) {
                best = score;
                data.addProperty("floorId", floor.getAsString());
            }
        }
        if (best > 0) {
            data.addProperty("floorProb", best / total);
        }
        send(exchange, 200, JSON, envelope(data));
    }

    private static JsonObject read(File file) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static String envelope(JsonObject data) {
        JsonObject envelope = new JsonObject();
        envelope.add("data", data);
        return envelope.toString();
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
