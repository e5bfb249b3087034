/*
 * Sends one BaseRequest as a form POST and reports the outcome. execute opens the connection,
 * writes getBody(), records the headers, reads the whole body and hands it to parseResponse, then
 * calls the callback. Any exception along the way sets NO_RESPONSE instead, and the callback still
 * runs on the thread that called execute.
 */
package cn.evledex.net.http.sender;

import cn.evledex.net.http.BaseRequest;
import cn.evledex.net.http.RequestTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Posts a request over HttpURLConnection on the calling thread, fills in the answer, then hands
 * the request to its callback.
 */
public class RequestSender implements RequestTask {
    private final BaseRequest request;

    public RequestSender(BaseRequest request) {
        this.request = request;
    }

    @Override
    public void execute() {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(request.url).openConnection();
            // Ten seconds (10 * 1000 ms) for connecting and again for reading, so a silent server
            // ends in NO_RESPONSE instead of a blocked caller.
            conn.setConnectTimeout(10 * 1000);
            conn.setReadTimeout(10 * 1000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            String cookie = request.getCookie();
            if (cookie != null) {
                conn.setRequestProperty("Cookie", cookie);
            }
            try (OutputStream output = conn.getOutputStream()) {
                output.write(request.getBody().getBytes(StandardCharsets.UTF_8));
            }
            // Headers are stored before the body is read, so they stay on the request even when
            // reading or parseResponse then throws.
            request.headers = conn.getHeaderFields();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream input = conn.getInputStream()) {
                byte[] buf = new byte[1024];
                int len;
                while ((len = input.read(buf)) != -1) {
                    body.write(buf, 0, len);
                }
            }
            request.parseResponse(body.toString("UTF-8"));
        } catch (Exception e) {
            request.resultCode = BaseRequest.NO_RESPONSE;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        // This call is outside the try, so it runs after success and after failure alike; an
        // exception thrown by the callback itself is not caught here.
        request.callback.onLoginResult(request);
    }
}
