package org.cocos2dx.javascript;

import static org.cocos2dx.javascript.TestSupport.idleUntil;
import static org.cocos2dx.javascript.TestSupport.scripts;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.oblanex.agents.GooglePlayIAP;
import com.oblanex.agents.UMeng;

import game.server.OrderServer;
import game.xh.AdmobRewarded;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/**
 * The start command (see README): plays the engine's part. It starts the order server stand-in,
 * fills the store's catalog, starts AppActivity and calls what the game's scripts call; the log,
 * printed here, shows the JavaScript that the Java side hands back to the game.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void run() throws Exception {
        // Routes Robolectric's log to stdout, so the scripts handed to the game print as the run
        // goes.
        ShadowLog.stream = System.out;
        // The server sells only these two; the catalog below must give each a price.
        OrderServer server = new OrderServer("gem_small", "gem_big");
        String url = server.start();
        IabHelper.addToCatalog("gem_small", "$0.99", 990000, "USD");
        IabHelper.addToCatalog("gem_big", "$4.99", 4990000, "USD");
        try {
            AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();

            GooglePlayIAP.init(url);
            // Both prices set means billing setup and the price query are done; otherwise this
            // times out after 20 s.
            idleUntil(() -> !GooglePlayIAP.getMoney("gem_small").isEmpty() && !GooglePlayIAP.getMoney("gem_big").isEmpty());
            System.out.println("getMoney: gem_small " + GooglePlayIAP.getMoney("gem_small") + ", gem_big " + GooglePlayIAP.getMoney("gem_big"));

            GooglePlayIAP.buy("player1", "gem_small", "server1");
            // onOrderStart comes once the order exists, with the purchase screen already started.
            idleUntil(() -> scripts().stream().anyMatch(s -> s.contains("onOrderStart")));
            // The store answers unpaid: the purchase screen comes back cancelled.
            ShadowActivity.IntentForResult purchaseScreen = shadowOf(activity).getNextStartedActivityForResult();
            shadowOf(activity).receiveResult(purchaseScreen.intent, Activity.RESULT_CANCELED, null);
            idleUntil(() -> scripts().contains("require('Charge').onCanceled()"));

            UMeng.event("level_up", "{\"lv\":3}");

            AdmobRewarded.loadAd();
            idleUntil(() -> scripts().contains("require('Admob').onRewardedVideoAdLoaded()"));
            AdmobRewarded.showAd();
            idleUntil(() -> scripts().contains("require('Admob').onRewardedVideoAdClosed()"));
        } finally {
            // Stopped even when a wait times out, so the server doesn't outlive the run.
            server.stop();
        }
    }
}
