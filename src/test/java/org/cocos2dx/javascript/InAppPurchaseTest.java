/*
 * Robolectric tests that drive GooglePlayIAP's static calls against a local OrderServer and the
 * billing stub's store. Each test gets a fresh server and a new AppActivity, and checks the
 * results in four places: the scripts handed to the game, the server's orders, the stub's owned
 * purchases and the activities started for a result. Most tests first run startIap, which waits
 * until both catalog prices are known, so buy is not called before setup has answered.
 * Purchase-screen results are fed back through the activity, as Play would return them.
 */
package org.cocos2dx.javascript;

import static org.cocos2dx.javascript.TestSupport.idleUntil;
import static org.cocos2dx.javascript.TestSupport.logs;
import static org.cocos2dx.javascript.TestSupport.scripts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.example.android.trivialdrivesample.util.IabBroadcastReceiver;
import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.Purchase;
import com.oblanex.agents.GooglePlayIAP;

import game.server.OrderServer;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseTest {
    /**
     * The server knows three product ids but setUp puts only two in the store's catalog, so
     * gem_missing can be ordered but not sold; gem_unknown, used later, is known to neither.
     */
    private final OrderServer server = new OrderServer("gem_small", "gem_big", "gem_missing");
    private String url;
    private ActivityController<AppActivity> controller;
    private AppActivity activity;

    @Before
    public void setUp() throws Exception {
        url = server.start();
        // owned is static and outlives a test in the same JVM; clearing it keeps an earlier test's
        // purchases from being restored here.
        IabHelper.owned.clear();
        IabHelper.addToCatalog("gem_small", "$0.99", 990000, "USD");
        IabHelper.addToCatalog("gem_big", "$4.99", 4990000, "USD");
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() throws InterruptedException {
        server.stop();
        // init's setup thread looks at the helper once a second: let it end before the next test
        Thread.sleep(1100);
    }

    private void startIap() throws InterruptedException {
        GooglePlayIAP.init(url);
        // getMoney gives an empty string until a product's price is known, so non-empty for both
        // means setup and the price query have finished.
        idleUntil(() -> !GooglePlayIAP.getMoney("gem_small").isEmpty() && !GooglePlayIAP.getMoney("gem_big").isEmpty());
    }

    private void idleUntilScript(String script) throws InterruptedException {
        idleUntil(() -> scripts().contains(script));
    }

    private String onlyOrderId() {
        assertEquals(1, server.orders.size());
        // Every path through here expects exactly one order on the server.
        return server.orders.keySet().iterator().next();
    }

    /**
     * purchaseState 0 and the order id as developerPayload make a paid purchase tied to that
     * order; the token is derived from the id so it differs between orders.
     */
    private static String purchaseData(String sku, String orderId) throws Exception {
        return new JSONObject().put("productId", sku).put("purchaseState", 0).put("developerPayload", orderId)
                .put("purchaseToken", "token-" + orderId).toString();
    }

    /** The purchase screen's answer when the player paid: Play's extras. */
    private static Intent paid(String sku, String orderId) throws Exception {
        // A RESPONSE_CODE of 0 is what the stub's handleActivityResult accepts as paid.
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchaseData(sku, orderId))
                .putExtra("INAPP_DATA_SIGNATURE", "signature");
    }

    /** Buys through the game's call, up to the store's purchase screen. */
    private ShadowActivity.IntentForResult buy(String sku) throws InterruptedException {
        GooglePlayIAP.buy("player1", sku, "server1");
        // peek leaves the intent in place; the following get removes it, so the next buy's screen
        // is the next one found.
        idleUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private static String consumed(String priceAndSku, String orderId) {
        // consumed("99, \"USD\", \"gem_small\"", "o1") gives
        // require('Charge').onConsumeFinished(99, "USD", "gem_small", "o1").
        return "require('Charge').onConsumeFinished(" + priceAndSku + ", \"" + orderId + "\")";
    }

    private String createOrder(String sku) throws Exception {
        // Makes an order straight over HTTP, as if it had been bought before the game started, and
        // reads its id from the answer's order._id.
        try (InputStream in = new URL(url + "/create_order?playerID=player1&serverID=server1&iapID=" + sku).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("order").getString("_id");
        }
    }

    private static long receivers() {
        // Counts only billing receivers, so receivers that other code registers do not change the
        // result.
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(wrapper -> wrapper.broadcastReceiver instanceof IabBroadcastReceiver).count();
    }

    @Test
    public void setupLoadsThePricesOfTheServersProducts() throws Exception {
        startIap();
        // Expected as the currency code, a space, then the catalog's price text.
        assertEquals("USD $0.99", GooglePlayIAP.getMoney("gem_small"));
        assertEquals("USD $4.99", GooglePlayIAP.getMoney("gem_big"));
        // A product the catalog lacks is expected to give an empty string, not null.
        assertEquals("", GooglePlayIAP.getMoney("gem_missing"));
    }

    @Test
    public void buyMakesAnOrderAndLaunchesThePurchaseScreen() throws Exception {
        startIap();
        GooglePlayIAP.buy("player1", "gem_small", "server1");
        idleUntil(() -> !server.orders.isEmpty() && !scripts().isEmpty());
        String orderId = onlyOrderId();
        // The 99 matches the catalog's 990000 micros as cents, which is 0.99 USD.
        assertEquals("require('Charge').onOrderStart(99, \"USD\", \"gem_small\", \"" + orderId + "\")", scripts().get(0));
        assertEquals("server1", server.orders.get(orderId).getString("serverID"));
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("gem_small", screen.intent.getStringExtra("sku"));
        assertEquals(orderId, screen.intent.getStringExtra("developerPayload"));
    }

    @Test
    public void buyErrorPaths() throws Exception {
        // billingAvailable is static, so the finally below puts it back even when the wait times
        // out, keeping the other tests' setup working.
        IabHelper.billingAvailable = false;
        try {
            GooglePlayIAP.init(url);
            GooglePlayIAP.buy("player1", "gem_small", "server1");
            idleUntilScript("require('Charge').onNotSetup()");
        } finally {
            IabHelper.billingAvailable = true;
        }
        // The prices load only once billing is back, which shows that init keeps retrying setup.
        idleUntil(() -> !GooglePlayIAP.getMoney("gem_small").isEmpty());

        // The server refuses an unknown id: only a log line is expected, no script beyond the
        // earlier onNotSetup and no purchase screen.
        GooglePlayIAP.buy("player1", "gem_unknown", "server1");
        idleUntil(() -> logs("GOOGLE_IAP").stream().anyMatch(s -> s.startsWith("iap create err")));
        assertEquals(1, scripts().size());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // The server makes this order but the store cannot sell the product, and the game is
        // expected to hear onCanceled.
        GooglePlayIAP.buy("player1", "gem_missing", "server1");
        idleUntilScript("require('Charge').onCanceled()");
        assertEquals("gem_missing", server.orders.get(onlyOrderId()).getString("iapID"));

        // With the server down, order creation itself fails.
        server.stop();
        GooglePlayIAP.buy("player1", "gem_small", "server1");
        idleUntilScript("require('Charge').onCreateOrderFailure()");
    }

    @Test
    public void purchaseResultsReachTheGameThroughTheActivity() throws Exception {
        startIap();
        ShadowActivity.IntentForResult screen = buy("gem_small");
        // receiveResult goes through AppActivity.onActivityResult, which hands the result to
        // GooglePlayIAP.
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
        idleUntilScript("require('Charge').onCanceled()");

        screen = buy("gem_big");
        String orderId = screen.intent.getStringExtra("developerPayload");
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, paid("gem_big", orderId));
        idleUntilScript(consumed("499, \"USD\", \"gem_big\"", orderId));
        assertEquals("delivered", server.orders.get(orderId).getString("state"));
        // The delivered purchase was consumed, so the store no longer holds it.
        assertTrue(IabHelper.owned.isEmpty());

        screen = buy("gem_small");
        // The payload names an order the server never made, so delivery is expected to fail and
        // nothing is consumed.
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, paid("gem_small", "never-made"));
        idleUntilScript("require('Charge').onOrderFailed(99, \"USD\", \"gem_small\", \"never-made\")");
        assertTrue(IabHelper.owned.containsKey("gem_small"));
    }

    @Test
    public void ownedPurchasesAreRestoredAfterSetupAndOnBroadcast() throws Exception {
        // The order and the owned purchase exist before init, as after a purchase that was
        // interrupted; setup's inventory query is expected to deliver it.
        String first = createOrder("gem_small");
        IabHelper.owned.put("gem_small", new Purchase(purchaseData("gem_small", first), "signature"));
        startIap();
        idleUntilScript(consumed("99, \"USD\", \"gem_small\"", first));
        assertEquals("delivered", server.orders.get(first).getString("state"));

        String second = createOrder("gem_big");
        IabHelper.owned.put("gem_big", new Purchase(purchaseData("gem_big", second), "signature"));
        // Play's purchases-updated broadcast is expected to trigger another inventory query that
        // delivers the new purchase.
        activity.sendBroadcast(new Intent(IabBroadcastReceiver.ACTION));
        idleUntilScript(consumed("499, \"USD\", \"gem_big\"", second));
        assertEquals("delivered", server.orders.get(second).getString("state"));
        assertTrue(IabHelper.owned.isEmpty());
    }

    @Test
    public void finishingTheActivityUnregistersTheReceiver() throws Exception {
        startIap();
        assertEquals(1, receivers());
        // Destroying the activity reaches GooglePlayIAP through onDestroy, which is expected to
        // unregister the receiver.
        controller.pause().stop().destroy();
        assertEquals(0, receivers());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(IabBroadcastReceiver.ACTION));
        shadowOf(activity.getMainLooper()).idle();
        // A broadcast sent after destroy must not start a query, which would log this line.
        assertFalse(logs("GOOGLE_IAP").contains("Received broadcast notification. Querying inventory."));
    }
}
