/*
 * Robolectric tests that start AppActivity and check the ads it sets up through what they leave
 * behind: the view tree for the banner, captured standard output for the banner's load messages,
 * and the bridge's logged scripts for the rewarded video. Each test builds its own activity and
 * then calls the same static methods the game's scripts call, waiting on the main looper with
 * idleUntil between steps.
 */
package org.cocos2dx.javascript;

import static org.cocos2dx.javascript.TestSupport.find;
import static org.cocos2dx.javascript.TestSupport.idleUntil;
import static org.cocos2dx.javascript.TestSupport.scripts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import game.xh.AdmobBanner;
import game.xh.AdmobRewarded;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starting AppActivity joins the banner and the rewarded video. The banner keeps the first
 * activity it is given, so its test runs first (by name).
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AdsTest {
    @Test
    public void bannerFillsTheContentAndHearsEachLoad() throws Exception {
        // Collects everything printed during the test; the autoflush flag set just below makes
        // each println visible to the idleUntil polls at once.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(out, true)); // the banner's listener prints there
        try {
            AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
            View content = activity.findViewById(android.R.id.content);
            List<AdView> banners = find(content, AdView.class);
            assertEquals(1, banners.size());
            AdView banner = banners.get(0);
            // assertSame, not assertEquals: the banner is expected to carry the shared
            // AdSize.BANNER constant itself.
            assertSame(AdSize.BANNER, banner.getAdSize());
            assertEquals("YOUR_BANNER_AD_UNIT_ID", banner.getAdUnitId());
            // The first load message comes from the banner that onCreate set up, before the test
            // calls anything.
            idleUntil(() -> out.toString().contains("AdmobBanner onAdLoaded"));

            // A second load is expected to build a new AdView in the same place, not reload the
            // old one.
            AdmobBanner.loadAd();
            banners = find(content, AdView.class);
            assertEquals(1, banners.size()); // the new banner takes the old one's place
            assertNotSame(banner, banners.get(0));
            // The -1 limit keeps a trailing empty piece, so two messages always give three pieces:
            // "a onLoaded b onLoaded" splits into "a ", " b " and "".
            idleUntil(() -> out.toString().split("AdmobBanner onAdLoaded", -1).length == 3);
        } finally {
            // Runs even when an assertion fails, so later tests print to the console again.
            System.setOut(stdout);
        }
    }

    @Test
    public void rewardedVideoTellsTheGameEachStepInOrder() throws Exception {
        // Showing before any load is expected to do nothing: one idle of the looper, and not a
        // single script reaches the game.
        Robolectric.buildActivity(AppActivity.class).setup();
        AdmobRewarded.showAd();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(scripts().isEmpty());

        AdmobRewarded.loadAd();
        idleUntil(() -> scripts().size() == 1);
        AdmobRewarded.showAd();
        // Five scripts, one per callback: loaded from loadAd, then opened, started, rewarded and
        // closed from showAd, compared in that order.
        idleUntil(() -> scripts().size() == 5);
        assertEquals(Arrays.asList("require('Admob').onRewardedVideoAdLoaded()", "require('Admob').onRewardedVideoAdOpened()",
                "require('Admob').onRewardedVideoStarted()", "require('Admob').onRewarded('coins', 10)",
                "require('Admob').onRewardedVideoAdClosed()"), scripts());
    }
}
