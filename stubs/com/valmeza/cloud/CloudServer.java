// Stand-in for the IFAA / cloud server: a local HTTP server answering IFAA init and MNO app init.
package com.valmeza.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudServer {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpServer server;

    private CloudServer(HttpServer server) {
        this.server = server;
    }

    /**
     * Starts on the loopback address and an ephemeral port.
     */
    public static CloudServer start() {
        HttpServer server;
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        final CloudServer cloud = new CloudServer(server);
        server.createContext("/ifaa/simple/init", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                cloud.serve(exchange, "/ifaa/simple/init");
            }
        });
        server.createContext("/mno/init", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                cloud.serve(exchange, "/mno/init");
            }
        });
        server.start();
        return cloud;
    }

    public String baseUrl() {
        InetAddress address = server.getAddress().getAddress();
        String host = address.getHostAddress();
        if (address instanceof Inet6Address) {
            host = "[" + host + "]";
        }
        return "http://" + host + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange, String path) throws IOException {
        try {
            JSONObject reply;
            if (!path.equals(exchange.getRequestURI().getPath())) {
                reply = error("1000", "unknown path " + exchange.getRequestURI().getPath());
            } else if (!"POST".equals(exchange.getRequestMethod())) {
                reply = error("1000", "method " + exchange.getRequestMethod() + " not allowed");
            } else {
                reply = answer(path, readBody(exchange.getRequestBody()));
            }
            byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        } catch (JSONException e) {
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private JSONObject answer(String path, String body) throws IOException, JSONException {
        Map<String, String> form;
        try {
            form = parseForm(body);
        } catch (IllegalArgumentException e) {
            return error("1000", "malformed form: " + e.getMessage());
        }
        return path.equals("/mno/init") ? mnoInit(form) : ifaaInit(form);
    }

    private JSONObject ifaaInit(Map<String, String> form) throws JSONException {
        String ifaaMsg = form.get("ifaaMsg");
        if (ifaaMsg == null || ifaaMsg.trim().isEmpty()) {
            return error("1001", "missing ifaaMsg");
        }
        JSONObject request;
        try {
            byte[] raw = Base64.getMimeDecoder().decode(ifaaMsg);
            request = new JSONObject(new String(raw, StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            return error("1001", "ifaaMsg is not Base64: " + e.getMessage());
        } catch (JSONException e) {
            return error("1001", "ifaaMsg is not JSON: " + e.getMessage());
        }
        String action = request.optString("action", "");
        if (action.isEmpty()) {
            return error("1001", "ifaaMsg has no action");
        }
        JSONObject reply = new JSONObject();
        if (action.equals("CAP") || action.equals("REG_INIT") || action.equals("REG_INIT_EXT")) {
            reply.put("action", "REG_INIT");
            reply.put("token", randomHex(16));
        } else if (action.equals("AUTH_INIT")) {
            reply.put("action", "AUTH_INIT");
            reply.put("token", request.optString("token", ""));
        } else {
            return error("1002", "unsupported action " + action);
        }
        reply.put("code", "0000");
        reply.put("msg", Base64.getEncoder().encodeToString(randomHex(32).getBytes(StandardCharsets.UTF_8)));
        return reply;
    }

    private JSONObject mnoInit(Map<String, String> form) throws JSONException {
        String packageName = form.get("packageName");
        if (packageName == null || packageName.trim().isEmpty()) {
            return error("1003", "missing packageName");
        }
        JSONObject data = new JSONObject();
        data.put("appId", "app" + sha256Hex(packageName).substring(0, 16));
        data.put("appSecret", randomHex(16));
        JSONObject reply = new JSONObject();
        reply.put("code", "0000");
        reply.put("msg", "success");
        reply.put("data", data.toString());
        return reply;
    }

    private static JSONObject error(String code, String msg) throws JSONException {
        JSONObject reply = new JSONObject();
        reply.put("code", code);
        reply.put("msg", msg);
        return reply;
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buf.write(chunk, 0, n);
        }
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * x-www-form-urlencoded fields, URL-decoded; the first value of a repeated name wins.
     */
    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            if (!form.containsKey(name)) {
                form.put(name, value);
            }
        }
        return form;
    }

    private static String randomHex(int bytes) {
        byte[] buf = new byte[bytes];
        RANDOM.nextBytes(buf);
        return hex(buf);
    }

    private static String sha256Hex(String text) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
