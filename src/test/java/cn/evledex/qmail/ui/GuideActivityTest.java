/*
 * Robolectric tests of app start: MailApplication setup and key handling, then GuideActivity
 * showing its pager on the first entry or moving on to LoginActivity after a delay on later
 * entries. Each test gets a fresh application and empty preferences, so the first-entry flag
 * starts at its default true.
 */
package cn.evledex.qmail.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.widget.FrameLayout;

import cn.evledex.qmail.R;
import cn.evledex.qmail.util.AccountStore;
import cn.evledex.qmail.util.CipherUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {

    @Test
    public void appStartInitsAndHandsBothKeysToCipher() throws Exception {
        MailApplication app = (MailApplication) RuntimeEnvironment.getApplication();
        assertSame(app, MailApplication.getInstance());
        // The log folder existing shows that app start already ran AppInitializer.
        assertTrue(new File(app.getFilesDir(), "log").isDirectory());

        // Encrypts with the key app start set, then rebuilds that key by hand.
        byte[] secret = CipherUtil.encrypt("alice@example.com".getBytes());
        // ISO-8859-1 maps each byte to one char, so this searches the raw bytes for the plain
        // text.
        assertFalse(new String(secret, "ISO-8859-1").contains("alice"));
        // The key is made from the manifest's meta-data key and then assets/key.txt.
        String metaKey = app.getPackageManager().getApplicationInfo(app.getPackageName(),
                PackageManager.GET_META_DATA).metaData.getString("key");
        String fileKey = new String(app.getAssets().open("key.txt").readAllBytes());
        // After setKey(metaKey) the key is the hash of fileKey then metaKey; only the second call
        // brings back metaKey then fileKey, as at start.
        CipherUtil.setKey(metaKey);
        CipherUtil.setKey(fileKey);
        assertEquals("alice@example.com", new String(CipherUtil.decrypt(secret)));
    }

    @Test
    public void firstEntryShowsPagerAndEnterOpensLogin() {
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        // The pager stays hidden behind the welcome image until the delay passes; 1500 ms of idle
        // time covers that delay.
        assertEquals(View.GONE, guide.viewPager.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(View.VISIBLE, guide.viewPager.getVisibility());
        assertEquals(View.INVISIBLE, guide.welcomeImg.getVisibility());

        PagerAdapter adapter = guide.viewPager.getAdapter();
        assertEquals(3, adapter.getCount());
        FrameLayout container = new FrameLayout(guide);
        // Pages are built directly through the adapter, without laying out the pager; the first
        // page hides its enter button, and the third (index 2) has one that opens LoginActivity
        // and finishes the guide.
        View first = (View) adapter.instantiateItem(container, 0);
        assertEquals(View.GONE, first.findViewById(R.id.enter).getVisibility());
        View last = (View) adapter.instantiateItem(container, 2);
        last.findViewById(R.id.enter).performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        assertTrue(guide.isFinishing());
    }

    @Test
    public void laterEntryOpensLoginAfterDelay() {
        AccountStore.setFirstEnter(false);
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        // Nothing is started after 1400 ms and LoginActivity is started 100 ms later, which places
        // the jump after 1400 ms and no later than 1500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        assertNull(shadowOf(guide).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(LoginActivity.class.getName(),
                shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        assertTrue(guide.isFinishing());
        // On a later entry the pager is never shown.
        assertEquals(View.GONE, guide.viewPager.getVisibility());
    }
}
