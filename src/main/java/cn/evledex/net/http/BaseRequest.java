package cn.evledex.net.http;

import java.util.List;
import java.util.Map;

/**
 * What every request has: where it goes, who hears the result, and what the answer filled in.
 */
public abstract class BaseRequest {
    /**
     * resultCode when no answer could be had (refused, timed out or unreadable).
     */
    public static final String NO_RESPONSE = "NO_RESPONSE";

    public ResponseCallback callback;
    public String url;
    public Map<String, List<String>> headers;
    public String resultCode;

    protected BaseRequest(ResponseCallback callback) {
        this.callback = callback;
    }

    /**
     * The form-encoded body to post.
     */
    public abstract String getBody() throws Exception;

    /**
     * The Cookie header to send, or null for none.
     */
    public abstract String getCookie();

    /**
     * Takes the result out of the answer's body.
     */
    public abstract void parseResponse(String body) throws Exception;
}
