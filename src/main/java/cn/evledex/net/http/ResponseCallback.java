/*
 * Receives a finished request whose resultCode and answer fields are already filled in.
 */
package cn.evledex.net.http;

public interface ResponseCallback {
    void onLoginResult(BaseRequest request);
}
