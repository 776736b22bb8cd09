/*
 * Stand-in for the Meldelia server (licence and service config), on this machine's loopback. The
 * licence endpoints stand for the licence server and always refuse. getInfo serves the service
 * config given in a file, encrypted with the service code as crypto.Decryptor reads it.
 */
package meldelia.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Starts serving in the constructor on a loopback HttpServer, where each handler builds a map that
 * send writes as UTF-8 JSON with HTTP status 200, so a failure to read or encrypt the config shows
 * only as errorCode 500 in the body. getInfo's result is Base64 of a fresh 12-byte nonce followed
 * by the AES-GCM ciphertext and its 128-bit tag, keyed by the SHA-256 digest of the service code.
 */
public final class MeldeliaServer {
    private final HttpServer server;
    private final Path serviceConfig;
    private final String serviceCode;
    private final Gson gson = new Gson();

    /** Port 0 takes a free one. */
    public MeldeliaServer(int port, Path serviceConfig, String serviceCode) throws IOException {
        this.serviceConfig = serviceConfig;
        this.serviceCode = serviceCode;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/meldelia-api/licenseApp/validation", exchange -> {
            Map<String, Object> reply = new HashMap<>();
            reply.put("errorCode", 0);
            reply.put("result", false);
            send(exchange, reply);
        });
        server.createContext("/api/meldelia-api/license/check/service", exchange -> {
            JsonObject request = gson.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
            List<Map<String, Object>> services = new ArrayList<>();
            request.getAsJsonArray("serviceCode").forEach(code -> {
                Map<String, Object> service = new HashMap<>();
                service.put("serviceCode", code.getAsString());
                service.put("validated", false);
                services.add(service);
            });
            Map<String, Object> reply = new HashMap<>();
            reply.put("errorCode", 0);
            reply.put("result", services);
            send(exchange, reply);
        });
        server.createContext("/api/meldelia-api/service/getInfo/", exchange -> {
            Map<String, Object> reply = new HashMap<>();
            try {
                reply.put("result", encrypt(Files.readString(this.serviceConfig)));
                reply.put("errorCode", 0);
            } catch (Exception e) {
                reply.put("errorCode", 500);
            }
            send(exchange, reply);
        });
        server.start();
    }

    /** The base URL, ending in "/", for the setting meldelia.endpoint. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private String encrypt(String text) throws Exception {
        byte[] nonce = new byte[12];
        new SecureRandom().nextBytes(nonce);
        byte[] key = MessageDigest.getInstance("SHA-256").digest(serviceCode.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        byte[] data = new byte[12 + sealed.length];
        System.arraycopy(nonce, 0, data, 0, 12);
        System.arraycopy(sealed, 0, data, 12, sealed.length);
        return Base64.getEncoder().encodeToString(data);
    }

    private void send(HttpExchange exchange, Object reply) throws IOException {
        byte[] body = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
