/*
 * Wraps one reply body; getBody returns the stored array itself.
 */
package http;

public final class HttpResponse {

    // 服务器返回的内容，由 HttpRequest.execute 填入
    byte[] body = null;

    public byte[] getBody() {
        return body;
    }
}
