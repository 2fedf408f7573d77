// A stand-in for the BasyaNet account server, which can't be had here: it signs accounts in and
// keeps each account's sync data, in memory only. Start it with `java stubs/AccountServer.java [port]`
// (default 8642, loopback only); the app's "sync_server" setting points at it.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class AccountServer {
    private final Map<String, String> passwords = new ConcurrentHashMap<>(), owners = new ConcurrentHashMap<>(), data = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8642);
        System.out.println("Account server stand-in on http://localhost:" + server.getAddress().getPort());
    }

    public static HttpServer start(int port) throws IOException {
        AccountServer accounts = new AccountServer();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/signin", accounts::signIn);
        server.createContext("/data", accounts::data);
        server.start();
        return server;
    }

    /** POST email and password, form-encoded: an email's first sign-in creates its account. Answers a new token. */
    private void signIn(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body(exchange).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        String email = form.get("email"), password = form.get("password");
        if (email == null || password == null) { answer(exchange, 400, "email and password needed"); return; }
        if (!passwords.computeIfAbsent(email, e -> password).equals(password)) { answer(exchange, 403, "wrong password"); return; }
        String token = UUID.randomUUID().toString();
        owners.put(token, email);
        answer(exchange, 200, token);
    }

    /** GET answers the token's account data; PUT replaces it and answers it. */
    private void data(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String email = auth == null ? null : owners.get(auth.replaceFirst("^Bearer ", ""));
        if (email == null) { answer(exchange, 401, "unknown token"); return; }
        if ("PUT".equals(exchange.getRequestMethod())) data.put(email, body(exchange));
        answer(exchange, 200, data.getOrDefault(email, "{}"));
    }

    private static String body(HttpExchange exchange) throws IOException { return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8); }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }
}
