package cn.evledex.qmail.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/**
 * Shared by the tests and AppLaunch.
 */
class TestSupport {
    /**
     * The setting that points the app at a mail server: LoginActivity's URLs, built the way its
     * static block builds them.
     */
    static void pointAppAt(String baseUrl) {
        LoginActivity.baseUrl = baseUrl;
        LoginActivity.loginApiUrl = baseUrl + "/webmail/login/loginapi.do";
        LoginActivity.validateCodeUrl = baseUrl + "/webmail/common/validatecode.do";
    }

    /**
     * Idles the main looper until the background work behind condition is done.
     */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Clicks the view and returns the text of the next toast, waiting for it.
     */
    static String clickForToast(View view) {
        int shown = ShadowToast.shownToastCount();
        view.performClick();
        waitFor(() -> ShadowToast.shownToastCount() > shown);
        return ShadowToast.getTextOfLatestToast();
    }
}
