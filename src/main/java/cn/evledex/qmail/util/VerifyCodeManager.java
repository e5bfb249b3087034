/*
 * Downloads a verification-code image on a background thread and reports each outcome to an
 * Android Handler as messages. The singleton owns a one-worker executor whose queue holds at most
 * one waiting task. requestImage wraps the current handler and the caller's index in a
 * VerifyCodeTask, and the task calls downloadImage. downloadImage posts message 259 with the
 * session cookie, then either 257 with the decoded bitmap or 256 on failure. After shutdown, the
 * next requestImage rebuilds the executor, so setHandler must come before the requests it should
 * serve.
 */
package cn.evledex.qmail.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import cn.evledex.qmail.ui.LoginActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class VerifyCodeManager {
    private static VerifyCodeManager instance = new VerifyCodeManager();
    Handler handler = null;
    private ThreadPoolExecutor executor = null;
    boolean running = false;
    private static String sessionCookie = null;

    private VerifyCodeManager() {
        // At most one task runs and one waits; DiscardOldestPolicy evicts the waiting one for a
        // newcomer. For example, with quick requests A, B and C, A runs, B queues, and C then
        // replaces B, so B never runs.
        executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(1));
        executor.setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardOldestPolicy());
        running = true;
    }

    public static VerifyCodeManager getInstance() {
        return instance;
    }

    /**
     * Scans every Set-Cookie header; a later match overwrites an earlier one, so the last
     * JSESSIONID header wins, and the result is null when none matches or the list is null or
     * empty.
     */
    private static String parseSessionCookie(List<String> cookies) {
        String cookie = null;
        if (cookies != null && cookies.size() > 0) {
            for (String ck : cookies) {
                if (ck.contains("JSESSIONID=")) {
                    // Keeps only the part matching JSESSIONID=, the alphanumeric value and the
                    // trailing semicolon.
                    cookie = RegexUtil.extract(ck, "JSESSIONID=[a-zA-Z0-9]*;");
                    Logger.info("VerifyCode", "JSESSIONID:" + cookie);
                }
            }
        }

        return cookie;
    }

    static void downloadImage(int index, Handler handler) {
        HttpURLConnection conn = null;
        InputStream input = null;
        ByteArrayOutputStream output = null;
        try {
            String imageUrl = LoginActivity.validateCodeUrl;
            // The millisecond timestamp makes each request URL distinct, so a cache cannot answer
            // with an earlier image.
            String requestUrl = imageUrl + "?r=" + new Date().getTime();
            URL url = new URL(requestUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(10 * 1000);
            output = new ByteArrayOutputStream(1000);

            // Reading the header fields performs the request, so the cookie message is posted
            // before the image or failure message for the same download.
            String sessionCookie = parseSessionCookie(conn.getHeaderFields().get("Set-Cookie"));
            if (sessionCookie != null && handler != null) {
                handler.obtainMessage(259, sessionCookie).sendToTarget();
            }

            do {
                input = conn.getInputStream();
                byte[] buf = new byte[1000];
                int len;
                while ((len = input.read(buf)) != -1) {
                    output.write(buf, 0, len);
                }
                // Each stream and the connection is closed and set to null at once, so the finally
                // block only releases what an exception left open.
                input.close();
                input = null;
                byte[] data = output.toByteArray();
                Logger.info("VerifyCode", "datalen：" + data.length);
                output.close();
                output = null;

                conn.disconnect();
                conn = null;
                // decodeByteArray yields null when the bytes are not a decodable image, which
                // sends the failure message instead.
                Bitmap image = BitmapFactory.decodeByteArray(data, 0, data.length);
                if (handler != null && image != null) {
                    // arg1 carries the caller's index, so the receiver can tell which request this
                    // image answers.
                    handler.obtainMessage(257, index, -1, image).sendToTarget();
                } else {
                    handler.obtainMessage(256).sendToTarget();
                    Logger.debug(" handler error======");
                }
            } while (false);
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, such as a bad URL, a connect timeout or a read failure, ends in
            // message 256.
            handler.obtainMessage(256).sendToTarget();
            Logger.debug(" handler error23======");
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
                if (output != null) {
                    output.close();
                }
                if (conn != null) {
                    conn.disconnect();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Logger.error("VerifyCode", "========release errror");
            }
        }
    }

    /**
     * Returns this for chaining; only tasks created after this call get the new handler, because
     * each task copies it.
     */
    public VerifyCodeManager setHandler(Handler handler) {
        this.handler = handler;
        return this;
    }

    public void requestImage(int index) {
        Logger.error("VerifyCode", "=====down enter===");
        // Set false only by shutdown, which also nulls the executor; this rebuilds it with the
        // same settings as the constructor.
        if (!running) {
            executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(1));
            executor.setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardOldestPolicy());
            running = true;
        }

        VerifyCodeTask task = new VerifyCodeTask(index, handler);
        executor.execute(task);
    }

    public void shutdown() {
        if (executor != null) {
            // shutdown lets the running and queued tasks finish but rejects new ones, hence the
            // null and the rebuild on the next request.
            executor.shutdown();
            executor = null;
        }
        running = false;
    }

}
