/*
 * Runs HttpRequest.execute against a local JDK HttpServer on a free port that echoes the method,
 * the X-Game header and the body. A POST with header and body must get that echo back, and a 404
 * answer must raise IOException. The shared emulator is started first, as in the other test
 * classes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import http.HttpRequest;

public class HttpRequestTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    @Test
    public void headersAndBodyReachTheServerAndOnlyOkAnswersAreRead() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // 把收到的方法、请求头和内容原样送回；路径 /missing 回答 404
        server.createContext("/", exchange -> {
            byte[] echo = (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Game") + " "
                    + new String(exchange.getRequestBody().readAllBytes())).getBytes();
            // The 404 still carries the echo, yet execute throws before reading it.
            int code = exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200;
            exchange.sendResponseHeaders(code, echo.length);
            exchange.getResponseBody().write(echo);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            Hashtable headers = new Hashtable();
            headers.put("X-Game", "demo");
            byte[] body = HttpRequest.execute(new HttpRequest(url + "/store", "POST", "save".getBytes(), headers),
                    false, "").getBody();
            assertArrayEquals("POST demo save".getBytes(), body);
            try {
                // No body is sent, so the server reads an empty request body.
                HttpRequest.execute(new HttpRequest(url + "/missing", "POST", null, headers), false, "");
                fail("404 must throw");
            } catch (IOException expected) {
                assertEquals("HTTP 404", expected.getMessage());
            }
        } finally {
            // Stops the server whether or not the assertions pass.
            server.stop(0);
        }
    }
}
