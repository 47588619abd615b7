/*
 * Sends one HTTP request through the MIDP Connector and returns the whole reply body: the
 * constructor only stores url, method, body and headers, and the static execute opens the
 * connection, sends them, checks the status and reads the answer.
 */
package http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpRequest {

    private String url;
    private String method;
    private byte[] body;
    /**
     * Must not be null, since execute enumerates it; callers pass an empty Hashtable for no
     * headers.
     */
    private Hashtable headers;

    public HttpRequest(String url, String method, byte[] body, Hashtable headers) {
        this.url = url;
        this.method = method;
        this.body = body;
        this.headers = headers;
    }

    // 发送请求并读回应答；应答不是 HTTP_OK 时抛出 IOException
    public static HttpResponse execute(HttpRequest request, boolean option, String extra) throws IOException {
        HttpConnection connection = (HttpConnection) Connector.open(request.url);
        try {
            // Method and headers are set before openOutputStream or getResponseCode, which move an
            // HttpConnection out of its setup state.
            connection.setRequestMethod(request.method);
            for (Enumeration keys = request.headers.keys(); keys.hasMoreElements();) {
                String key = (String) keys.nextElement();
                connection.setRequestProperty(key, (String) request.headers.get(key));
            }
            if (request.body != null) {
                OutputStream out = connection.openOutputStream();
                out.write(request.body);
                out.close();
            }
            int code = connection.getResponseCode();
            // Any status other than 200 fails, e.g. 404 gives the message HTTP 404.
            if (code != HttpConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            InputStream in = connection.openInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            for (int n; (n = in.read(buffer)) > 0;) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            HttpResponse response = new HttpResponse();
            response.body = bytes.toByteArray();
            return response;
        } finally {
            // Runs on success and on every exception, so the connection is released either way.
            connection.close();
        }
    }
}
