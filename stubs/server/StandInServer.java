/*
 * Stand-in for the app's update and account service (the real one can't be had here), on
 * loopback: GET /Servers.js serves the update file; GET /duration?user=U&pass=P answers that
 * account's time left for PREMIUM, VIP and PRIVATE from the accounts file, whose lines read
 * "user password premium-expiry vip-expiry private-expiry" (dates as 2030-12-31); an unknown
 * account gets 404, a wrong password 401.
 * Run: java stubs/server/StandInServer.java PORT UPDATE-FILE ACCOUNTS-FILE
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StandInServer {

    public static HttpServer start(int port, Path updateFile, Path accounts) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/Servers.js", exchange -> {
            if (Files.exists(updateFile))
                answer(exchange, 200, Files.readString(updateFile));
            else answer(exchange, 404, "No update file");
        });
        server.createContext("/duration", exchange -> duration(exchange, accounts));
        server.start();
        return server;
    }

    private static void duration(HttpExchange exchange, Path accounts) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        List<String> lines = Files.readAllLines(accounts);
        for (String line : lines) {
            String[] f = line.trim().split("\\s+");
            if (f.length < 5 || !f[0].equals(query.get("user")))
                continue;
            if (!f[1].equals(query.get("pass"))) {
                answer(exchange, 401, "Wrong password");
                return;
            }
            answer(exchange, 200, String.format("{\"PREMIUM\": \"%s\", \"VIP\": \"%s\", \"PRIVATE\": \"%s\"}",
                left(f[2]), left(f[3]), left(f[4])));
            return;
        }
        answer(exchange, 404, "Unknown account");
    }

    static String left(String expiry) {
        long days = ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(expiry));
        return days < 0 ? "Expired" : days + " days left";
    }

    private static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Paths.get(args[1]), Paths.get(args[2]));
        System.out.println("Stand-in server on 127.0.0.1:" + args[0]);
    }
}
