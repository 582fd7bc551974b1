/*
 * Runs Google Play in-app purchases for the game, working with a game server that creates orders
 * and checks receipts, and reports each step to the JavaScript module 'Charge'. The activity
 * constructs one instance, which becomes the static mThis that the static methods use, then calls
 * init with the server's base URL. When setup succeeds, the instance registers the purchase
 * broadcast receiver, queries owned purchases and fetches product details from /iaplist. buy asks
 * /create_order for an order id and passes it as the purchase payload; the purchase listener sends
 * each successful purchase to verify. verify posts it to /receipt_order_googleplay and consumes it
 * once the server accepts, and owned purchases found by any inventory query also go through
 * verify.
 */
package game.xh;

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
import java.util.Map;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONArray;
import org.json.JSONObject;

public class GooglePlayIAP implements IabBroadcastReceiver.IabBroadcastListener{
    private static final String TAG = "GOOGLE_IAP";
    /**
     * The activity must forward its results through onActivityResult so the helper can match this
     * code to the purchase flow.
     */
    static final int RC_REQUEST = 10001; // arbitrary request code for the purchase flow

    /**
     * Set by the constructor; static entry points such as init, buy and getMoney read it, so the
     * constructor must run before any of them.
     */
    private static GooglePlayIAP mThis;
    private AppActivity mActivity = null;
    private IabHelper mHelper ;
    /**
     * Base URL of the game server; the endpoints /iaplist, /create_order and
     * /receipt_order_googleplay are appended to it.
     */
    private String iapServerUrl;
    /**
     * Maps a product id to its Play details and is filled by loadSkuDetails; prices sent to the
     * script are read from here, so an id missing from it has no price.
     */
    private Map<String, SkuDetails> skuDetails = new HashMap<>();

    public GooglePlayIAP (AppActivity activity) {
        mActivity = activity;
        mThis = this;
    }

    public static void init(String serverUrl) {
        Log.i(TAG, "init iap " + serverUrl);
        // Stored before any helper exists, since a successful setup triggers loadSkuDetails, which
        // builds its URL from this value.
        mThis.iapServerUrl = serverUrl;
        final String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
        mThis.mHelper = new IabHelper(mThis.mActivity.getApplicationContext(), base64EncodedPublicKey);
        // Keep recreating the helper until its setup has completed
        new Thread(() -> {
            try {
                // Each pass disposes the current helper, builds a new one, starts its setup and
                // waits one second; the loop ends only once a helper reports setup done, so on a
                // device where setup never finishes this thread keeps looping.
                while (!mThis.mHelper.isSetupDone()) {
                    mThis.mHelper.disposeWhenFinished();
                    // The helper built before the loop is disposed on the first pass before its
                    // setup starts, so only helpers built inside the loop are ever set up.
                    mThis.mHelper = new IabHelper(mThis.mActivity.getApplicationContext(), base64EncodedPublicKey);
                    try {
                        // enable debug logging (for a production application, you should set this to false).
                        mThis.mHelper.enableDebugLogging(true, TAG);
                        mThis.mHelper.startSetup(mThis.mSetupFinishedListener);
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        Log.e(TAG, null, e);
                    }
                }
            } catch (Exception e) {
                Log.w(TAG,"GOOGLE IAP初始化失败");
                // Any other exception ends the retry loop and tells the script that billing is not
                // set up.
                mThis.mActivity.runOnGLThread(() -> Cocos2dxJavascriptJavaBridge.evalString("require('Charge').onNotSetup()"));
            }
        }).start();
    }

    /**
     * Called by the activity when it is destroyed; clearing mHelper makes the purchase, setup and
     * inventory listeners return early if they fire afterwards.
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
     * get iap price
     */
    public static String getMoney(String iapID) {
        SkuDetails details = mThis.skuDetails.get(iapID);
        String money = null;
        if (details == null) {
            Log.e(TAG, iapID + " details is null");
        } else {
            // Joins the currency code and the price string with a space; returns null when
            // loadSkuDetails has not fetched details for iapID.
            money = details.getPriceCurrencyCode() + " " + details.getPrice();
        }
        return money;
    }

    /**
     * load SkuDetails
     */
    public void loadSkuDetails() {

        RequestParams params = new RequestParams();

        params.put("pf", "android");
        // A fresh random r gives each request a distinct query string.
        params.put("r", Math.random());

        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
        asyncHttpClient.setConnectTimeout(5000);
        asyncHttpClient.setTimeout(5000);

        Log.i(TAG, "load iap list:" + mThis.iapServerUrl + "/iaplist");

        asyncHttpClient.get(mThis.mActivity, mThis.iapServerUrl + "/iaplist", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String resp = new String(bytes);
                try {
                    // The server answers with a JSON array of product ids, which are passed to the
                    // helper; each string it returns is parsed into a SkuDetails and keyed by its
                    // sku.
                    JSONArray array = new JSONArray(resp);
                    ArrayList<String> list = new ArrayList<>(array.length());
                    for (int j = 0; j < array.length(); j++) {
                        String iapId = array.getString(j);
                        list.add(iapId);
                    }

                    ArrayList<String> dlist = mThis.mHelper.getSkuDetails(list);
                    Map<String, SkuDetails> newSkuDetails = new HashMap<>();
                    for (String json : dlist) {
                        SkuDetails detail = new SkuDetails(json);
                        newSkuDetails.put(detail.getSku(), detail);
                    }
                    // The map is replaced whole, so readers never see a half-filled map; on a
                    // parse error or a failed request the earlier map stays.
                    mThis.skuDetails = newSkuDetails;
                } catch (Exception e) {
                    Log.e(TAG, null, e);
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

            }
        });
    }

    public static void buy(final String playerID, final String iapID) {
        Log.d(TAG, "buy iap: " + playerID + ":" + iapID);

        mThis.mActivity.runOnUiThread(() -> {

            // Without a finished setup no order is created, and the script gets onNotSetup
            // instead.
            if (!mThis.mHelper.isSetupDone()) {
                mThis.mActivity.runOnGLThread(() -> Cocos2dxJavascriptJavaBridge.evalString("require('Charge').onNotSetup()"));
                return;
            }

            RequestParams params = new RequestParams();

            params.put("playerID", playerID);
            params.put("iapID", iapID);
            params.put("r", Math.random());

            AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
            asyncHttpClient.setConnectTimeout(5000);
            asyncHttpClient.setTimeout(5000);

            // The server returns either an "err" field, which is only logged and leaves the script
            // without a callback, or an order whose _id becomes the purchase's developer payload.
            asyncHttpClient.get(mThis.mActivity, mThis.iapServerUrl + "/create_order", params, new AsyncHttpResponseHandler() {

                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                    String resp = new String(response);

                    try {
                        JSONObject json = new JSONObject(resp);
                        if (json.has("err")) {
                            Log.d(TAG, "iap create err : " + json.get("err"));
                        } else {
                            String orderID = json.getJSONObject("order").getString("_id");

                            //create order success
                            mThis.mHelper.launchPurchaseFlow(mThis.mActivity, iapID, RC_REQUEST,
                                    mThis.mPurchaseFinishedListener, orderID);

                            // The price sent to the script is priceAmountMicros divided by 10000,
                            // which gives hundredths of the currency unit: 1,990,000 micros (1.99)
                            // becomes 199. The details come from skuDetails, so this expects
                            // loadSkuDetails to have fetched iapID.
                            mThis.mActivity.runOnGLThread(() -> {
                                SkuDetails details = mThis.skuDetails.get(iapID);
                                Cocos2dxJavascriptJavaBridge
                                        .evalString("require('Charge').onOrderStart("+(details.getPriceAmountMicros()/10000)+", '" +
                                                details.getPriceCurrencyCode() +  "', '" +
                                                iapID + "', '" +
                                                orderID + "')");
                            });

                        }

                    } catch (Exception e) {
                        Log.e(TAG, null, e);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    Log.e(TAG, null, e);
                    // A network or HTTP failure while creating the order reaches the script as
                    // onCreateOrderFailure.
                    mThis.mActivity.runOnGLThread(() ->
                            Cocos2dxJavascriptJavaBridge.evalString("require('Charge').onCreateOrderFailure()"));
                }

                @Override
                public void onRetry(int retryNo) {
                    // called when request is retried
                }
            });

        });
    }

    // Provides purchase notification while this app is running
    IabBroadcastReceiver mBroadcastReceiver;

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // Results are ignored once onDestory has cleared the helper; otherwise the helper decides
        // whether the result belongs to its purchase flow.
        if (mHelper == null) return;

        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled by the helper; nothing else to do here
        } else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    /**
     * Verifies the receipt
     */
    private static void verify(Purchase purchase) {
        mThis.mActivity.runOnUiThread(() -> {
            try {
                // The purchase's original JSON carries productId, purchaseState and
                // developerPayload; the payload holds the order id that buy passed to
                // launchPurchaseFlow.
                JSONObject purchaseJson = new JSONObject(purchase.getOriginalJson());
                //0  purchased
                int purchaseState = purchaseJson.getInt("purchaseState");
                String productId = purchaseJson.getString("productId");
                String orderID = purchaseJson.getString("developerPayload");

                Log.d(TAG, purchaseJson.toString());

                // Purchases in any other state are skipped without contacting the server.
                if (purchaseState == 0) {

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("purchaseData", purchaseJson);
                    jsonObject.put("signature", purchase.getSignature());

                    String jsonStr = jsonObject.toString();
                    // The server receives the purchase JSON and its signature wrapped in one JSON
                    // object, Base64-encoded into the data parameter; Base64.DEFAULT also inserts
                    // line breaks into long output.
                    String base64 = Base64.encodeToString(jsonStr.getBytes(), Base64.DEFAULT);

                    RequestParams params = new RequestParams();

                    params.put("data", base64);

                    //receipt verify
                    AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
                    asyncHttpClient.get(mThis.mActivity, mThis.iapServerUrl + "/receipt_order_googleplay", params, new AsyncHttpResponseHandler() {
                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                            try {
                                String resp = new String(response);
                                Log.i(TAG, "receipt_order_googleplay :" + resp);
                                JSONObject respJson = new JSONObject(resp);
                                // On a server error the purchase is not consumed, so it stays
                                // owned and is sent again the next time an inventory query runs.
                                if (respJson.has("err")) {
                                    String err = respJson.getString("err");
                                    Log.e(TAG, err);
                                    return;
                                }

                                // Consuming only after the server has accepted the receipt lets
                                // the product be bought again. onConsumeFinished then reports
                                // price, currency, product and order id to the script, using the
                                // same hundredths conversion as buy.
                                mThis.mHelper.consumeAsync(purchase,
                                    new IabHelper.OnConsumeFinishedListener() {
                                            @Override
                                            public void onConsumeFinished(final Purchase purchase, IabResult result) {
                                                mThis.mActivity.runOnGLThread(() -> {
                                                    SkuDetails details = mThis.skuDetails.get(productId);
                                                    Cocos2dxJavascriptJavaBridge
                                                            .evalString("require('Charge').onConsumeFinished("+(details.getPriceAmountMicros()/10000)+", '" +
                                                                    details.getPriceCurrencyCode() +  "', '" +
                                                                    productId + "', '" +
                                                                    orderID + "')");
                                                });
                                            }
                                });

                            } catch (Exception e) {
                                Log.e(TAG, null, e);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                            // A failed verification request is only logged; the unconsumed
                            // purchase comes back on a later inventory query.
                            Log.d(TAG, null, e);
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

    /**
     * Callback for when a purchase is finished
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            // A failure that carries a purchase reports onOrderFailed; without a purchase, only a
            // user cancel reaches the script as onCanceled, and other errors are just logged.
            if (result.isFailure()) {
                Log.w(TAG, "Error purchasing: " + result);
                if (purchase != null) {
                    mThis.mActivity.runOnGLThread(() -> {
                        try {
                            JSONObject purchaseJson = new JSONObject(purchase.getOriginalJson());
                            String productId = purchaseJson.getString("productId");
                            String orderID = purchaseJson.getString("developerPayload");
                            SkuDetails details = mThis.skuDetails.get(productId);

                            Cocos2dxJavascriptJavaBridge.evalString("require('Charge').onOrderFailed("
                                    +(details.getPriceAmountMicros()/10000)+", '"
                                    +details.getPriceCurrencyCode()+"', '"
                                    +productId+"', '"
                                    +orderID+"')");
                        }catch (Exception e) {
                            Log.e(TAG, null, e);
                        }
                    });
                } else {
                    if (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED) {
                        mThis.mActivity.runOnGLThread(() -> {
                            try {
                                Cocos2dxJavascriptJavaBridge.evalString("require('Charge').onCanceled()");
                            }catch (Exception e) {
                                Log.e(TAG, null, e);
                            }
                        });
                    }
                }
                return;
            }else {
                // A successful purchase is not consumed here; verify does that after the server
                // accepts the receipt.
                Log.d(TAG, "Purchase successful.");
                //check
                verify(purchase);
            }

        }
    };

    // Called when IAB is created.
    IabHelper.OnIabSetupFinishedListener mSetupFinishedListener = new IabHelper.OnIabSetupFinishedListener() {
        @Override
        public void onIabSetupFinished(IabResult result) {

            Log.d(TAG, "Setup finished.");

            if (!result.isSuccess()) {
                Log.d(TAG, "Problem setting up in-app billing: " + result);
                return;
            }

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;

            // Register for broadcast messages about updated purchases.
            // The receiver must be registered after IabHelper is setup,
            // but before the first call to getPurchases().
            mBroadcastReceiver = new IabBroadcastReceiver(mThis);
            IntentFilter broadcastFilter = new IntentFilter(IabBroadcastReceiver.ACTION);
            mActivity.registerReceiver(mBroadcastReceiver, broadcastFilter);

            // IAB is fully set up. Now, let's get an inventory of stuff we own.
            Log.d(TAG, "Setup successful. Querying inventory.");
            try {
                // The inventory query and loadSkuDetails both start here, and loadSkuDetails still
                // runs when the query throws because another async operation is in progress.
                mHelper.queryInventoryAsync(mGotInventoryListener);

            } catch (IabHelper.IabAsyncInProgressException e) {
                Log.e(TAG, "Error querying inventory. Another async operation in progress.");
            }
            mThis.loadSkuDetails();
        }
    };

    @Override
    public void receivedBroadcast() {
        // Received a broadcast notification that the inventory of items has changed
        Log.d(TAG, "Received broadcast notification. Querying inventory.");
        try {
            // Purchases reported through this broadcast reach verify through the same inventory
            // listener.
            mHelper.queryInventoryAsync(mGotInventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            Log.e(TAG, "Error querying inventory. Another async operation in progress.");
        }
    }

    /**
     * Sends every purchase the account still owns to verify, so unconsumed purchases from earlier
     * sessions are checked by the server and consumed.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {

        @Override
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                Log.w(TAG,"Failed to query inventory: " + result);
                return;
            }

            Log.d(TAG, "Query inventory was successful.");

            // Verify each purchase we own with the server.
            for (Purchase purchase : inventory.getAllPurchases()) {
                // Each purchase starts its own server request, and a purchase that stays
                // unconsumed is sent again on every inventory query.
                verify(purchase);
            }
        }
    };


}
