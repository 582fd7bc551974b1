/*
 * Connects a Cocos2d-x JavaScript game to Google Play in-app billing and to a game server that
 * issues order IDs and checks receipts. A single instance, stored in the static mThis when it is
 * constructed, holds the billing helper, the server URL and a map of product details that every
 * static entry point reads, so the constructor must run before init, buy or getMoney. When setup
 * succeeds, it registers for purchase-update broadcasts, queries owned purchases and loads details
 * for the product ids the server lists. A buy asks the server for an order, launches the Play
 * purchase with that order ID as payload, sends the signed result to the server, and consumes the
 * purchase only once the server accepts it. Outcomes reach the game by evaluating a call on the
 * JavaScript Charge module on the GL thread.
 */
package com.oblanex.agents;

import android.content.Intent;
import android.content.IntentFilter;
import android.util.Base64;
import android.util.Log;

import com.example.android.trivialdrivesample.util.IabBroadcastReceiver;
import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;
import com.example.android.trivialdrivesample.util.SkuDetails;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONArray;
import org.json.JSONObject;

public class GooglePlayIAP implements IabBroadcastReceiver.IabBroadcastListener {

    private static final String TAG = "GOOGLE_IAP";

    private IabHelper mHelper;
    /**
     * Product details keyed by SKU, read by getMoney, buy and every price report sent to the game;
     * loadSkuDetails replaces the whole map rather than editing it, and a SKU missing here means
     * its details were never loaded.
     */
    private Map<String, SkuDetails> skuDetails = new HashMap<>();
    private AppActivity mActivity = null;
    /**
     * Base URL of the game server, set by init; /iaplist, /create_order and
     * /receipt_order_googleplay are appended to it.
     */
    private String iapServerUrl;
    /**
     * The most recently constructed instance; every static method works through it, so a second
     * construction redirects all of them.
     */
    private static GooglePlayIAP mThis;

    public GooglePlayIAP(AppActivity activity) {
        mActivity = activity;
        mThis = this;
    }

    /**
     * Stores the server URL and starts a background thread that keeps replacing the helper until
     * one reports setup done. Each pass disposes the previous helper, builds a new one, starts
     * setup with mSetupFinishedListener and waits one second, so each attempt gets about a second
     * before a fresh helper is tried. An exception escaping the loop ends the retries and tells
     * the game onNotSetup.
     */
    public static void init(String url) {
        Log.i(TAG, "init iap " + url);
        mThis.iapServerUrl = url;
        String base64EncodedPublicKey = "YOUR_GOOGLE_PLAY_LICENSE_KEY";
        mThis.mHelper = new IabHelper(mThis.mActivity.getApplicationContext(), base64EncodedPublicKey);
        new Thread(()->{
            try {
                // isSetupDone is read from the newest helper, so the loop ends after the first
                // pass whose setup has finished within its one-second wait.
                while (!mThis.mHelper.isSetupDone()) {
                    mThis.mHelper.disposeWhenFinished();
                    mThis.mHelper = new IabHelper(mThis.mActivity.getApplicationContext(), base64EncodedPublicKey);
                    try {
                        mThis.mHelper.enableDebugLogging(true, TAG);
                        mThis.mHelper.startSetup(mThis.mSetupFinishedListener);
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        Log.e(TAG, null, e);
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "GOOGLE IAP初始化失败");
                mThis.mActivity.runOnGLThread(() -> Cocos2dxJavascriptJavaBridge.evalString("require('Charge').onNotSetup()"));
            }
        }).start();
    }

    /**
     * Undoes what setup registered: unregisters the purchase broadcast receiver and disposes the
     * helper. Setting mHelper to null is what the listeners below check, so their callbacks that
     * arrive afterwards return without acting.
     */
    public void onDestory() {
        if (mBroadcastReceiver != null) {
            mActivity.unregisterReceiver(mBroadcastReceiver);
        }
        if (mHelper != null) {
            mHelper.disposeWhenFinished();
            mHelper = null;
        }
    }

    /**
     * Returns the currency code, a space and the Play price string for a product, or an empty
     * string when its details are not loaded yet, so callers must treat an empty result as an
     * unknown price.
     */
    public static String getMoney(String productId) {
        String money = "";
        SkuDetails details = mThis.skuDetails.get(productId);
        if (details == null) {
            Log.e(TAG, productId + " details is null");
        } else {
            money = details.getPriceCurrencyCode() + " " + details.getPrice();
        }
        return money;
    }

    /**
     * Fetches product ids from the server as a JSON array of strings, asks Play for their details
     * and stores them. Called from the setup listener once billing is ready, because the helper
     * query needs a finished setup.
     */
    public void loadSkuDetails() {
        RequestParams requestParams = new RequestParams();
        requestParams.put("pf", "android");
        // A random value that makes each request's query string differ.
        requestParams.put("r", Math.random());
        AsyncHttpClient client = new AsyncHttpClient();
        client.setConnectTimeout(5000);
        client.setTimeout(5000);
        Log.i(TAG, "load iap list:" + mThis.iapServerUrl + "/iaplist");
        client.get(mThis.mActivity, mThis.iapServerUrl + "/iaplist", requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, cz.msebera.android.httpclient.Header[] headers, byte[] bytes) {
                String resp = new String(bytes);
                try {
                    // A body that is not a JSON array of strings is only logged, and the stored
                    // details stay as they were.
                    JSONArray arr = new JSONArray(resp);
                    ArrayList<String> list = new ArrayList<>(arr.length());
                    for (int j = 0; j < arr.length(); j++) {
                        String iapId = arr.getString(j);
                        list.add(iapId);
                    }
                    // The Play details query runs on its own thread instead of the HTTP callback;
                    // a failure there reaches the game as onNotSetup.
                    new Thread(() -> {
                        try {
                            ArrayList<String> dlist = mThis.mHelper.getSkuDetails(list);
                            // A new map is filled and then assigned in one step, so old and new
                            // entries are never mixed; a null result from the helper leaves an
                            // empty map.
                            Map<String, SkuDetails> newSkuDetails = new HashMap<>();
                            if (dlist != null) {
                                for (String json : dlist) {
                                    SkuDetails detail = new SkuDetails(json);
                                    newSkuDetails.put(detail.getSku(), detail);
                                }
                            }
                            mThis.skuDetails = newSkuDetails;
                        } catch (Exception e) {
                            Log.e(TAG, "加载商品失败");
                            mThis.mActivity.runOnGLThread(() -> Cocos2dxJavascriptJavaBridge.evalString("require('Charge').onNotSetup()"));
                        }
                    }).start();
                } catch (Exception e) {
                    Log.e(TAG, null, e);
                }
            }

            @Override
            public void onFailure(int i, cz.msebera.android.httpclient.Header[] headers, byte[] bytes, Throwable throwable) {

            }
        });
    }

    /**
     * Starts a purchase of iapID for playerID on serverID. The work runs on the UI thread; if
     * billing setup is not done, the game hears onNotSetup and no order is created.
     */
    public static void buy(final String playerID, final String iapID, final String serverID) {
        Log.d(TAG, "buy iap: " + mThis.iapServerUrl + "," + playerID + "," + iapID + "," + serverID);
        mThis.mActivity.runOnUiThread(() -> {
            if (!mThis.mHelper.isSetupDone()) {
                mThis.mActivity.runOnGLThread(() -> Cocos2dxJavascriptJavaBridge.evalString("require('Charge').onNotSetup()"));
            } else {
                RequestParams requestParams = new RequestParams();
                requestParams.put("playerID", playerID);
                requestParams.put("iapID", iapID);
                requestParams.put("r", Math.random());
                requestParams.put("serverID", serverID);
                AsyncHttpClient client = new AsyncHttpClient();
                client.setConnectTimeout(5000);
                client.setTimeout(5000);
                // The server creates the order first; its _id becomes the purchase payload, so the
                // Play receipt can later be matched to this order.
                client.get(mThis.mActivity, mThis.iapServerUrl + "/create_order", requestParams, new AsyncHttpResponseHandler() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onSuccess(int i, cz.msebera.android.httpclient.Header[] headers, byte[] bytes) {
                        String resp = new String(bytes);
                        try {
                            JSONObject json = new JSONObject(resp);
                            // A server error is only logged, and the game gets no callback for it.
                            if (json.has("err")) {
                                Log.d(TAG, "iap create err : " + json.get("err"));
                            } else {
                                String orderID = json.getJSONObject("order").getString("_id");
                                // The helper reports the outcome to mPurchaseFinishedListener once
                                // the activity result is forwarded through onActivityResult.
                                mThis.mHelper.launchPurchaseFlow(mThis.mActivity, iapID, RC_REQUEST, mThis.mPurchaseFinishedListener, orderID);
                                mThis.mActivity.runOnGLThread(() -> {
                                    SkuDetails details = mThis.skuDetails.get(iapID);
                                    if (details != null) {
                                        // The price is sent in hundredths of the currency unit:
                                        // micros divided by 10000, so 4990000 micros (4.99)
                                        // becomes 499. Without cached details for the SKU, the
                                        // game hears onCanceled instead.
                                        Cocos2dxJavascriptJavaBridge.evalString("require('Charge').onOrderStart(" + ((details.getPriceAmountMicros()) / 10000) + ", " + JSONObject.quote(details.getPriceCurrencyCode()) + ", " + JSONObject.quote(iapID) + ", " + JSONObject.quote(orderID) + ")");
                                    } else {
                                        Cocos2dxJavascriptJavaBridge.evalString("require('Charge').onCanceled()");
                                    }
                                });
                            }
                        } catch (Exception e) {
                            Log.e(TAG, null, e);
                        }
                    }

                    @Override
                    public void onFailure(int i, cz.msebera.android.httpclient.Header[] headers, byte[] bytes, Throwable throwable) {
                        Log.e(TAG, null, throwable);
                        // A network or HTTP failure while creating the order reaches the game as
                        // onCreateOrderFailure.
                        mThis.mActivity.runOnGLThread(() -> Cocos2dxJavascriptJavaBridge.evalString("require('Charge').onCreateOrderFailure()"));
                    }

                    @Override
                    public void onRetry(int i) {

                    }
                });
            }
        });
    }


    /**
     * The activity must forward its results here so the helper can finish a purchase flow started
     * with RC_REQUEST; results the helper does not handle are only logged.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if (mHelper != null && mHelper.handleActivityResult(requestCode, resultCode, data)) {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    /**
     * Sends a purchase to the server for checking and consumes it once the server accepts. It
     * serves both fresh purchases and owned purchases found by inventory queries, so a purchase
     * the server has not accepted stays unconsumed and is sent again on the next query.
     */
    private static void verify(Purchase purchase) {
        mThis.mActivity.runOnUiThread(() -> {
            try {
                JSONObject obj = new JSONObject(purchase.getOriginalJson());
                int purchaseState = obj.getInt("purchaseState");
                String productId = obj.getString("productId");
                // developerPayload holds the server order ID that buy passed to
                // launchPurchaseFlow.
                String orderID = obj.getString("developerPayload");
                Log.d(TAG, obj.toString());
                if (purchaseState == 0) { //只接受成功交易
                    // The purchase JSON and its signature are wrapped in one object, then
                    // Base64-encoded into the single data parameter.
                    JSONObject buyData = new JSONObject();
                    buyData.put("purchaseData", obj);
                    buyData.put("signature", purchase.getSignature());
                    String data = buyData.toString();
                    String d = Base64.encodeToString(data.getBytes(), Base64.DEFAULT);
                    RequestParams params = new RequestParams();
                    params.put("data", d);
                    AsyncHttpClient client = new AsyncHttpClient();
                    client.get(mThis.mActivity, mThis.iapServerUrl + "/receipt_order_googleplay", params, new AsyncHttpResponseHandler() {
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                            try {
                                String resp = new String(bytes);
                                Log.i(TAG, "receipt_order_googleplay :" + resp);
                                JSONObject result = new JSONObject(resp);
                                // A rejection leaves the purchase unconsumed and tells the game
                                // onOrderFailed, with the same price, currency, product and order
                                // arguments as onOrderStart.
                                if (result.has("err")) {
                                    String err = result.getString("err");
                                    Log.e(TAG, err);
                                    mThis.mActivity.runOnGLThread(() -> {
                                        SkuDetails details = mThis.skuDetails.get(productId);
                                        Cocos2dxJavascriptJavaBridge.evalString("require('Charge').onOrderFailed(" + ((details.getPriceAmountMicros()) / 10000) + ", " + JSONObject.quote(details.getPriceCurrencyCode()) + ", " + JSONObject.quote(productId) + ", " + JSONObject.quote(orderID) + ")");
                                    });
                                } else {
                                    // Consumption starts only after the server has accepted the
                                    // receipt; when it finishes, the game hears onConsumeFinished.
                                    mThis.mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
                                        public void onConsumeFinished(Purchase purchase, IabResult result) {
                                            mThis.mActivity.runOnGLThread(() -> {
                                                SkuDetails details = mThis.skuDetails.get(productId);
                                                Cocos2dxJavascriptJavaBridge.evalString("require('Charge').onConsumeFinished("+((details.getPriceAmountMicros()) / 10000)+", "+ JSONObject.quote(details.getPriceCurrencyCode()) +", " + JSONObject.quote(productId) + ", "+ JSONObject.quote(orderID) + ")");
                                            });
                                        }
                                    });
                                }
                            } catch (Exception e) {
                                Log.e(TAG, null, e);
                            }
                        }

                        @Override
                        public void onFailure(int i, cz.msebera.android.httpclient.Header[] headers, byte[] bytes, Throwable throwable) {
                            // called instead of onSuccess
                            Log.d(TAG, null, throwable);
                        }

                        @Override
                        public void onRetry(int retryNo) {
                            // called when request is retried
                        }
                    });
                }
            } catch (Exception e) {
                Log.e(TAG, null, e);
            }
        });
    }

    IabBroadcastReceiver mBroadcastReceiver;
    /**
     * Runs when a setup attempt from init finishes. On success it registers for purchase-update
     * broadcasts, queries owned purchases so unfinished ones get verified, and loads product
     * details; the details load runs even if the inventory query could not start.
     */
    IabHelper.OnIabSetupFinishedListener mSetupFinishedListener = new IabHelper.OnIabSetupFinishedListener() {
        public void onIabSetupFinished(IabResult result) {
            Log.d(TAG, "Setup finished.");
            if (!result.isSuccess()) {
                // Oh no, there was a problem.
                Log.d(TAG, "Problem setting up in-app billing: " + result);
                // A failed attempt stops here without a game callback; the init thread builds
                // another helper while setup is not done.
                return;
            }
            // 有可能在上面代码块执行花费了一些时间后 onDestroy 就被执行了(对应的mHelper就被置为null了)
            if (mHelper == null) {
                return;
            }
            // Dynamically register for broadcast messages about updated purchases.
            mBroadcastReceiver = new IabBroadcastReceiver(mThis);
            // Play sends this broadcast when purchases change, and the receiver then calls
            // receivedBroadcast, which queries inventory again.
            IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
            mActivity.registerReceiver(mBroadcastReceiver, broadcastFilter);
            // IAB is fully set up. Now, let's get an inventory of stuff we own.
            Log.d(TAG, "Setup successful. Querying inventory.");
            try {
                mHelper.queryInventoryAsync(mGotInventoryListener);
            } catch (IabHelper.IabAsyncInProgressException e) {
                Log.e(TAG, "Error querying inventory. Another async operation in progress.");
            }
            // 加载商品明细
            loadSkuDetails();
        }
    };

    /**
     * Callback that notifies when a purchase is finished.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // On success the purchase goes to verify. On failure the game hears onOrderFailed if a
        // purchase object came back, or onCanceled if the user cancelled. Any other failure
        // sends no callback.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
            // if we were disposed of in the meantime, quit.

            if (mHelper == null) return;
            if (result.isFailure()) {
                Log.w(TAG, "Error purchasing: " + result);
                if (purchase != null) {
                    mThis.mActivity.runOnGLThread(() -> {
                        try {
                            JSONObject p = new JSONObject(purchase.getOriginalJson());
                            String productId = p.getString("productId");
                            String orderID = p.getString("developerPayload");
                            SkuDetails details = mThis.skuDetails.get(productId);
                            Cocos2dxJavascriptJavaBridge.evalString("require('Charge').onOrderFailed(" + ((details.getPriceAmountMicros()) / 10000) + ", " + JSONObject.quote(details.getPriceCurrencyCode()) + ", " + JSONObject.quote(productId) + ", " + JSONObject.quote(orderID) + ")");
                        } catch (Exception e) {
                            Log.e(TAG, null, e);
                        }
                    });
                } else {
                    if (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED) {
                        mThis.mActivity.runOnGLThread(() -> {
                            try {
                                Cocos2dxJavascriptJavaBridge.evalString("require('Charge').onCanceled()");
                            } catch (Exception e) {
                                Log.e(TAG, null, e);
                            }
                        });
                    }
                }
                return;
            }
            Log.d(TAG, "Purchase successful.");
            // Only a successful purchase reaches verify, and it comes with the order ID in its
            // payload.
            verify(purchase);
        }
    };

    /**
     * Listener that's called when we finish querying the items and subscriptions we own
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Each owned purchase goes through verify; a failed query or a disposed helper stops here
        // without any game callback.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");
            if (mHelper == null) return;
            if (result.isFailure()) {
                Log.w(TAG, "Failed to query inventory: " + result);
                return;
            }
            Log.d(TAG, "Query inventory was successful.");

            List<Purchase> allPurchases = inventory.getAllPurchases();
            for (Purchase p : allPurchases) {
                verify(p);
            }
        }
    };

    /**
     * Queries owned purchases again when Play reports a change; if another helper operation is
     * running, this query is skipped and only logged.
     */
    @Override
    public void receivedBroadcast() {
        // Received a broadcast notification that the inventory of items has changed
        Log.d(TAG, "Received broadcast notification. Querying inventory.");
        try {
            mHelper.queryInventoryAsync(mGotInventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            Log.e(TAG, "Error querying inventory. Another async operation in progress.");
        }
    }

    /**
     * Passed to launchPurchaseFlow so the helper can recognise the matching result in
     * onActivityResult.
     */
    static final int RC_REQUEST = 10001; // arbitrary request code for the purchase dialog
}
