package cn.evledex.qmail.ui;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Not a test: starts the app in its host, Robolectric, as a launcher would (MailApplication from
 * the manifest, then the launcher activity), follows each activity that the app starts next and
 * prints the screen it reached. The plain test run leaves it out; start it with
 * mvn -B -ntp test -Dtest=AppLaunch -Dqmail.baseUrl=<the stand-in mail server's base URL>
 */
@RunWith(RobolectricTestRunner.class)
public class AppLaunch {

    @Test
    @SuppressWarnings("unchecked")
    public void launch() throws Exception {
        String baseUrl = System.getProperty("qmail.baseUrl");
        assertNotNull("give -Dqmail.baseUrl=<the stand-in mail server's base URL>", baseUrl);
        TestSupport.pointAppAt(baseUrl);
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("app: " + app.getClass().getName() + ", mail server " + LoginActivity.baseUrl);

        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        while (next != null) {
            Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(screen, next).setup().get();
            report(activity);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            report(activity);
            next = shadowOf(activity).getNextStartedActivity();
        }
    }

    private static void report(Activity activity) {
        String line = "screen: " + activity.getClass().getSimpleName();
        if (activity instanceof GuideActivity && ((GuideActivity) activity).viewPager.getVisibility() == View.VISIBLE) {
            line += ", guide pager shown with " + ((GuideActivity) activity).viewPager.getAdapter().getCount() + " pages";
        }
        System.out.println(line + (activity.isFinishing() ? " (finishing)" : ""));
    }
}
