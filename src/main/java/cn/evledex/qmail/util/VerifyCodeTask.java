/*
 * Runnable that carries one request's index and handler onto the executor and passes them to
 * VerifyCodeManager.downloadImage.
 */
package cn.evledex.qmail.util;

import android.os.Handler;

public class VerifyCodeTask implements Runnable {

    int index = 0;
    Handler handler = null;

    VerifyCodeTask(int index, Handler handler) {
        this.index = index;
        this.handler = handler;
    }

    @Override
    public void run() {
        VerifyCodeManager.downloadImage(this.index, this.handler);
    }
}
