/*
 * A stand-in for the SDK's server (the campaign, analytics and sign-in service), for the tests and the
 * example. It is not the real service: it runs on this machine's loopback address and answers what it
 * computes from the requests it gets and from the files it is started with.
 *
 * - POST (any path): the JSON-RPC methods the SDK calls (getToken, reissueToken, getContext, store,
 *   verify_purchase, save_trusted_purchase, saveProgress, getProgress). Success is 200 with
 *   {"id","result"}; an error is a non-2xx status with {"id","error":{"code","message"}}.
 * - GET /currency-rates.json: the rates file; GET /files/<path>: a file of the files folder (stored-feature
 *   URLs). Both send an ETag and answer 304 when If-None-Match matches it.
 *
 * Tokens are JWT-shaped (three base64url parts, unsigned); the payload holds "jti" and "iss", whose "id" is
 * the clientId of the getToken request, or, when it carries a sign-in ("social":{"type","id"}), the clientId
 * that first signed in with that one (the service links the user's installs). verify_purchase is billing: it
 * answers that a purchase is not valid (code 15) unless the test itself called markPaid for its purchase token.
 *
 * Started in-process by tests (new StandInServer(0, context, rates, files).start(), stop()), or standalone:
 *   java stubs.server.StandInServer <port> [context.json] [currency-rates.json] [files dir]
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class StandInServer {
    public static final String RATES_PATH = "/currency-rates.json";
    public static final String FILES_PATH = "/files/";

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final int port;
    private final File contextFile;
    private final File ratesFile;
    private final File filesDir;
    private HttpServer server;
    /** When set (standalone runs), every JSON-RPC request is printed here. */
    private volatile PrintStream log;

    /** Issued token -> its "iss" object. */
    private final Map<String, JsonObject> tokens = new ConcurrentHashMap<>();
    private final Set<String> expiredTokens = ConcurrentHashMap.newKeySet();
    /** Method -> params of every request received, in order. */
    private final Map<String, List<JsonObject>> requests = new ConcurrentHashMap<>();
    /** Model -> every event object stored, in order. */
    private final Map<String, List<JsonObject>> events = new ConcurrentHashMap<>();
    private final List<JsonObject> trustedPurchases = new CopyOnWriteArrayList<>();
    private final Set<String> paidPurchaseTokens = ConcurrentHashMap.newKeySet();
    /** client id + weight -> last saved progress. */
    private final Map<String, String> progress = new ConcurrentHashMap<>();
    /** social type + id -> the client id that first signed in with it. */
    private final Map<String, String> linkedClients = new ConcurrentHashMap<>();
    /** Method -> error code its next request answers with (failNext). */
    private final Map<String, Integer> failures = new ConcurrentHashMap<>();
    /** Path -> status of every file (GET) answer, in order. */
    private final Map<String, List<Integer>> served = new ConcurrentHashMap<>();

    /**
     * @param port        the port, or 0 to pick a free one
     * @param contextFile answered by getContext (a CampaignsContext JSON, read on every request); may be null
     * @param ratesFile   served at {@link #ratesUrl()}; may be null
     * @param filesDir    served under {@link #fileUrl(String)}; may be null
     */
    public StandInServer(int port, File contextFile, File ratesFile, File filesDir) {
        this.port = port;
        this.contextFile = contextFile;
        this.ratesFile = ratesFile;
        this.filesDir = filesDir;
    }

    public StandInServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** e.g. http://127.0.0.1:40123, the API URL the SDK is pointed at. */
    public String baseUrl() {
        InetSocketAddress address = server.getAddress();
        String host = address.getAddress().getHostAddress();
        if (address.getAddress() instanceof Inet6Address) {
            host = "[" + host + "]";
        }
        return "http://" + host + ":" + address.getPort();
    }

    public String ratesUrl() {
        return baseUrl() + RATES_PATH;
    }

    /** The URL of a file of the files folder, given by its path relative to that folder. */
    public String fileUrl(String relativePath) {
        return baseUrl() + FILES_PATH + relativePath;
    }

    // ---- for tests ----

    /** The params of every request of this JSON-RPC method received so far. */
    public List<JsonObject> requests(String method) {
        return new ArrayList<>(listOf(requests, method));
    }

    /** The events stored under this model so far. */
    public List<JsonObject> events(String model) {
        return new ArrayList<>(listOf(events, model));
    }

    /** All stored events, by model. */
    public Map<String, List<JsonObject>> events() {
        Map<String, List<JsonObject>> copy = new LinkedHashMap<>();
        for (Map.Entry<String, List<JsonObject>> entry : events.entrySet()) {
            copy.put(entry.getKey(), new ArrayList<>(entry.getValue()));
        }
        return copy;
    }

    /** The statuses of the answers to GET requests of this path (e.g. RATES_PATH) so far: 200, 304 or 404. */
    public List<Integer> served(String path) {
        return new ArrayList<>(listOf(served, path));
    }

    public List<JsonObject> trustedPurchases() {
        return new ArrayList<>(trustedPurchases);
    }

    /** From now on verify_purchase answers "OK" for this purchase token. */
    public void markPaid(String purchaseToken) {
        paidPurchaseTokens.add(purchaseToken);
    }

    /** Every token issued so far answers code 3 (expired) from now on; reissueToken still accepts it. */
    public void expireTokens() {
        expiredTokens.addAll(tokens.keySet());
    }

    /** The next request of this method answers HTTP 500 with this error code. */
    public void failNext(String method, int code) {
        failures.put(method, code);
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if ("POST".equals(exchange.getRequestMethod())) {
                rpc(exchange);
            } else if (RATES_PATH.equals(path)) {
                serveFile(exchange, ratesFile);
            } else if (path.startsWith(FILES_PATH) && filesDir != null) {
                serveFile(exchange, new File(filesDir, path.substring(FILES_PATH.length())));
            } else {
                sendError(exchange, 404, null, 404, "Not found: " + path);
            }
        } catch (RuntimeException e) {
            sendError(exchange, 500, null, -32603, String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    private void serveFile(HttpExchange exchange, File file) throws IOException {
        List<Integer> statuses = listOf(served, exchange.getRequestURI().getPath());
        if (file == null || !file.isFile()) {
            statuses.add(404);
            sendError(exchange, 404, null, 404, "No such file: " + exchange.getRequestURI().getPath());
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        String etag = "\"" + base64Url(sha256(bytes)) + "\"";
        exchange.getResponseHeaders().set("ETag", etag);
        if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
            statuses.add(304);
            exchange.sendResponseHeaders(304, -1);
            return;
        }
        String type = URLConnection.guessContentTypeFromName(file.getName());
        if (file.getName().endsWith(".json")) {
            type = "application/json";
        }
        exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
        statuses.add(200);
        send(exchange, 200, bytes);
    }

    private void rpc(HttpExchange exchange) throws IOException {
        JsonObject request;
        try {
            request = JsonParser.parseString(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8))
                .getAsJsonObject();
        } catch (RuntimeException e) {
            sendError(exchange, 400, null, -32700, "Parse error");
            return;
        }
        JsonElement id = request.get("id");
        String method = string(request, "method");
        JsonObject params = request.has("params") && request.get("params").isJsonObject()
            ? request.getAsJsonObject("params") : new JsonObject();
        if (method == null) {
            sendError(exchange, 400, id, -32600, "Invalid request");
            return;
        }
        listOf(requests, method).add(params);
        PrintStream out = log;
        if (out != null) {
            out.println(method + " " + GSON.toJson(params));
        }

        try {
            Integer failure = failures.remove(method);
            if (failure != null) {
                throw new RpcError(500, failure, "Failure requested by the test");
            }
            JsonObject response = new JsonObject();
            response.add("id", id);
            response.add("result", answer(exchange, method, params));
            send(exchange, 200, GSON.toJson(response).getBytes(StandardCharsets.UTF_8));
        } catch (RpcError e) {
            sendError(exchange, e.status, id, e.code, e.getMessage());
        }
    }

    private JsonElement answer(HttpExchange exchange, String method, JsonObject params) throws IOException {
        switch (method) {
            case "getToken": {
                String clientId = string(params, "clientId");
                if (clientId == null || clientId.isEmpty()) {
                    throw new RpcError(400, -32602, "clientId is required");
                }
                JsonObject social = object(params, "social");
                if (social != null) {
                    clientId = linkedClients.computeIfAbsent(string(social, "type") + "\n" + string(social, "id"),
                        key -> string(params, "clientId"));
                }
                JsonObject application = object(params, "application");
                JsonObject device = object(params, "device");
                JsonObject issuer = new JsonObject();
                issuer.addProperty("id", clientId);
                issuer.addProperty("app_name", string(application, "name"));
                issuer.addProperty("app_version", string(application, "version"));
                issuer.addProperty("device_name", string(device, "name"));
                issuer.addProperty("device_version", string(device, "version"));
                issuer.addProperty("sdk_version", string(params, "sdkVersion"));
                return new JsonPrimitive(issueToken(issuer));
            }
            case "reissueToken": {
                JsonObject issuer = authorize(exchange, true).deepCopy();
                if (params.has("sdkVersion")) {
                    issuer.add("sdk_version", params.get("sdkVersion"));
                }
                return new JsonPrimitive(issueToken(issuer));
            }
            case "getContext": {
                authorize(exchange, false);
                if (contextFile == null || !contextFile.isFile()) {
                    throw new RpcError(500, -32603, "The stand-in was started without a context file");
                }
                return JsonParser.parseString(new String(Files.readAllBytes(contextFile.toPath()), StandardCharsets.UTF_8));
            }
            case "store": {
                authorize(exchange, false);
                String model = string(params, "model");
                JsonElement objects = params.get("objects");
                if (model == null || objects == null || !objects.isJsonArray()) {
                    throw new RpcError(400, -32602, "model and objects are required");
                }
                List<JsonObject> received = new ArrayList<>();
                for (JsonElement object : objects.getAsJsonArray()) {
                    if (!object.isJsonObject()) {
                        throw new RpcError(400, -32602, "objects must be JSON objects");
                    }
                    received.add(object.getAsJsonObject());
                }
                listOf(events, model).addAll(received);
                return new JsonPrimitive(true);
            }
            case "verify_purchase": {
                authorize(exchange, false);
                String purchaseToken = string(params, "purchase_token");
                if (purchaseToken == null || !paidPurchaseTokens.contains(purchaseToken)) {
                    throw new RpcError(400, 15, "The purchase is not valid");
                }
                return new JsonPrimitive("OK");
            }
            case "save_trusted_purchase": {
                authorize(exchange, false);
                trustedPurchases.add(params);
                return new JsonPrimitive("OK");
            }
            case "saveProgress": {
                JsonObject issuer = authorize(exchange, false);
                JsonElement value = params.get("progress");
                String saved = value == null || value.isJsonNull() ? ""
                    : value.isJsonPrimitive() ? value.getAsString() : GSON.toJson(value);
                progress.put(progressKey(issuer, params), saved);
                JsonObject result = new JsonObject();
                result.addProperty("progress", saved);
                return result;
            }
            case "getProgress": {
                JsonObject issuer = authorize(exchange, false);
                String saved = progress.get(progressKey(issuer, params));
                JsonObject result = new JsonObject();
                result.addProperty("progress", saved != null ? saved : "");
                return result;
            }
            default:
                throw new RpcError(404, -32601, "Method not found: " + method);
        }
    }

    private String issueToken(JsonObject issuer) {
        JsonObject payload = new JsonObject();
        payload.addProperty("jti", UUID.randomUUID().toString());
        payload.add("iss", issuer);
        String unsigned = base64Url("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
            + "." + base64Url(GSON.toJson(payload).getBytes(StandardCharsets.UTF_8));
        // Unsigned: the third part is only a digest of the first two, so it is never empty.
        String token = unsigned + "." + base64Url(sha256(unsigned.getBytes(StandardCharsets.UTF_8)));
        tokens.put(token, issuer);
        return token;
    }

    /** The issuer of the request's token, sent as "JWT <token>" or bare; code 5 if unknown, 3 if expired. */
    private JsonObject authorize(HttpExchange exchange, boolean acceptExpired) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        String token = header != null && header.startsWith("JWT ") ? header.substring(4) : header;
        JsonObject issuer = token != null ? tokens.get(token) : null;
        if (issuer == null) {
            throw new RpcError(401, 5, "The token is revoked or unknown");
        }
        if (!acceptExpired && expiredTokens.contains(token)) {
            throw new RpcError(401, 3, "The token has expired");
        }
        return issuer;
    }

    private static String progressKey(JsonObject issuer, JsonObject params) {
        JsonElement weight = params.get("weight");
        return string(issuer, "id") + "\n" + (weight == null || weight.isJsonNull() ? "" : weight.getAsString());
    }

    private static void sendError(HttpExchange exchange, int status, JsonElement id, int code, String message)
        throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject response = new JsonObject();
        response.add("id", id);
        response.add("error", error);
        send(exchange, status, GSON.toJson(response).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        if (!exchange.getResponseHeaders().containsKey("Content-Type")) {
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static <T> List<T> listOf(Map<String, List<T>> map, String key) {
        return map.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>());
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object != null ? object.get(key) : null;
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    private static JsonObject object(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String base64Url(byte[] data) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

    private static final class RpcError extends RuntimeException {
        final int status;
        final int code;

        RpcError(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    /** Standalone: java stubs.server.StandInServer port [context.json] [currency-rates.json] [files dir] */
    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: StandInServer <port> [context.json] [currency-rates.json] [files dir]");
            System.exit(2);
        }
        StandInServer server = new StandInServer(
            Integer.parseInt(args[0]),
            args.length > 1 ? new File(args[1]) : null,
            args.length > 2 ? new File(args[2]) : null,
            args.length > 3 ? new File(args[3]) : null);
        server.log = System.out;
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("Stand-in server listening on " + server.baseUrl());
    }
}
