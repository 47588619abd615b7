// Stand-in for the game's save server, which is not part of this project: it keeps the saves that
// ArchiveDialog uploads in memory, under gamecode and saveid, and hands them back on download.
// Start: java stubs/SaveServer.java PORT
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SaveServer {

    public static void main(String[] args) throws IOException {
        Map<String, byte[]> saves = new ConcurrentHashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/gs/upstore.do", exchange -> {
            saves.put(key(exchange), exchange.getRequestBody().readAllBytes());
            answer(exchange, 200, "true".getBytes());
        });
        server.createContext("/gs/downstore.do", exchange -> {
            byte[] save = saves.get(key(exchange));
            answer(exchange, save == null ? 404 : 200, save == null ? new byte[0] : save);
        });
        server.start();
        System.out.println("save server on port " + args[0]);
    }

    private static String key(HttpExchange exchange) {
        String gameCode = "", saveId = "";
        String query = exchange.getRequestURI().getQuery();
        for (String pair : (query == null ? "" : query).split("&")) {
            if (pair.startsWith("gamecode=")) gameCode = pair.substring(9);
            if (pair.startsWith("saveid=")) saveId = pair.substring(7);
        }
        return gameCode + "/" + saveId;
    }

    private static void answer(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
