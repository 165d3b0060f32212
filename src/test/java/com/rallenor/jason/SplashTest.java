/*
 * Checks the app's start path under Robolectric. IntoActivity, once its window is visible and its
 * permissions are answered, waits a minimum time or shows a cached ad for its show time, then
 * opens LauncherActivity. IntroActivity takes its texts from the cached ad_info, and
 * LauncherActivity's two cards open the TV and phone screens. server() runs before every test, but
 * start() launches the process only once per JVM. waitForLauncher() ends each splash test.
 */
package com.rallenor.jason;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.norvolin.rallenor.lib_pre_network.PNUtils;
import com.rallenor.jason.activity.IntoActivity;
import com.rallenor.jason.activity.IntroActivity;
import com.rallenor.jason.activity.LauncherActivity;
import com.rallenor.jason.activity.PhoneActivity;
import com.rallenor.jason.activity.TVActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Splash (IntoActivity), IntroActivity and the TV/phone chooser, against the stand-in ad server. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    /**
     * Cached ad JSON: showTime 3000 ms drives the skip text and the 2.5 s check, and cpInfo and
     * shopCp are the texts IntroActivity shows.
     */
    static final String AD = "{\"isOpenAd\":true,\"type\":1,\"adUrl\":\"http://cdn.example/ad.png\",\"showTime\":3000,"
            + "\"cpInfo\":\"cp from ad\",\"shopCp\":\"shop from ad\"}";

    @Before
    public void server() throws Exception {
        StandInServerProcess.start();
    }

    IntoActivity splash() {
        IntoActivity activity = Robolectric.buildActivity(IntoActivity.class).setup().get();
        // Marks the window visible and then grants the permissions, so the splash can go past
        // both.
        AppStart.windowVisible(activity, true);
        Host.answerPermissions(activity, true);
        return activity;
    }

    Intent waitForLauncher(IntoActivity activity) throws Exception {
        // peek leaves the intent in place, so the check can repeat; get then takes it. The wait is
        // bounded at 20000 ms.
        Host.until(() -> shadowOf(activity).peekNextStartedActivity() != null, 20000);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void withoutCachedAdFetchesAdInfoAndOpensLauncherAfterMinimumTime() throws Exception {
        IntoActivity activity = splash();
        // Timing starts at the grant, so the 1800 ms minimum is measured from when the splash
        // could first go on.
        long granted = SystemClock.uptimeMillis();
        Intent intent = waitForLauncher(activity);
        assertTrue(SystemClock.uptimeMillis() - granted >= 1800);
        assertEquals(LauncherActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertTrue(PNUtils.getSharedPreferences(activity).getString("ad_info", "").contains("\"isOpenAd\":true"));
        assertFalse(PNUtils.getSignatureBoolean());
    }

    @Test
    public void cachedAdShowsForItsShowTimeThenLauncher() throws Exception {
        // commit() writes the ad synchronously, so the splash finds it cached when it is built.
        PNUtils.getSharedPreferences(PNUtils.getContext()).edit().putString("ad_info", AD).commit();
        IntoActivity activity = splash();
        TextView adInfo = activity.findViewById(R.id.adInfo);
        // The 3000 ms show time appears as 3 seconds in the skip text.
        assertEquals("3秒钟跳过", adInfo.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.showImageView).getVisibility());
        // 2.5 s of main looper time is still under the 3 s show time, so no launcher may be
        // started yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertNull("the ad stays for its show time", shadowOf(activity).peekNextStartedActivity());
        assertEquals(LauncherActivity.class.getName(), waitForLauncher(activity).getComponent().getClassName());
    }

    @Test
    public void unreachableAdServerStillOpensLauncher() throws Exception {
        String port = System.getProperty("http.proxyPort");
        // Port 9 gets the ad request no answer; the earlier port is restored in finally so later
        // tests reach the server again.
        System.setProperty("http.proxyPort", "9");
        try {
            assertEquals(LauncherActivity.class.getName(), waitForLauncher(splash()).getComponent().getClassName());
        } finally {
            System.setProperty("http.proxyPort", port);
        }
    }

    @Test
    public void refusedPermissionClosesSplash() {
        IntoActivity activity = Robolectric.buildActivity(IntoActivity.class).setup().get();
        Host.answerPermissions(activity, false);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void introShowsDefaultTextsThenThoseOfAdInfo() {
        IntroActivity activity = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // The defaults come first. The cached ad is written only afterwards, so a new
        // IntroActivity must be built to read it at creation.
        assertTrue(((TextView) activity.findViewById(R.id.intro)).getText().toString().startsWith("示例开发团队"));
        assertTrue(((TextView) activity.findViewById(R.id.contentPanel)).getText().toString().startsWith("广告商务合作"));
        PNUtils.getSharedPreferences(activity).edit().putString("ad_info", AD).commit();
        activity = Robolectric.buildActivity(IntroActivity.class).setup().get();
        assertEquals("cp from ad", ((TextView) activity.findViewById(R.id.intro)).getText().toString());
        assertEquals("shop from ad", ((TextView) activity.findViewById(R.id.contentPanel)).getText().toString());
    }

    @Test
    public void introKeepsItsTextsWhenCachedAdInfoIsNull() {
        // The literal text null gives no ad object, and the default texts stay.
        PNUtils.getSharedPreferences(PNUtils.getContext()).edit().putString("ad_info", "null").commit();
        IntroActivity activity = Robolectric.buildActivity(IntroActivity.class).setup().get();
        assertTrue(((TextView) activity.findViewById(R.id.intro)).getText().toString().startsWith("示例开发团队"));
    }

    @Test
    public void backingOutOfSplashOpensNoLauncher() throws Exception {
        IntoActivity activity = splash();
        activity.onBackPressed();
        // Waits until 4 s of uptime have passed after back, longer than the 1.8 s minimum checked
        // above, so a launcher start that back did not cancel would show up.
        long end = SystemClock.uptimeMillis() + 4000;
        Host.until(() -> SystemClock.uptimeMillis() > end, 10000);
        assertNull(shadowOf(activity).peekNextStartedActivity());
    }

    @Test
    public void launcherCardsOpenTvAndPhoneAndFocusedCardIsHighlighted() {
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        CardView one = activity.findViewById(R.id.one);
        CardView two = activity.findViewById(R.id.two);
        assertEquals(View.GONE, activity.findViewById(R.id.heimo).getVisibility());
        // The first card holds focus at start. The focused card turns #fed403, and the other
        // returns to #f2f2f2 when focus moves.
        assertTrue(one.isFocused());
        assertEquals(Color.parseColor("#fed403"), one.getCardBackgroundColor().getDefaultColor());
        two.requestFocus();
        assertEquals(Color.parseColor("#fed403"), two.getCardBackgroundColor().getDefaultColor());
        assertEquals(Color.parseColor("#f2f2f2"), one.getCardBackgroundColor().getDefaultColor());
        one.performClick();
        assertEquals(TVActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        two.performClick();
        assertEquals(PhoneActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Finishing is checked only after both clicks, so it does not tell which click finished
        // the launcher.
        assertTrue(activity.isFinishing());
    }
}
