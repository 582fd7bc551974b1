// Stand-in for the Google Play in-app billing helper and for the Play Store behind it: no store
// is reached and nothing is paid. The store's catalog is empty until its caller fills it; a
// purchase is owned only when a paid result is handed to handleActivityResult, and stays owned
// until it is consumed. It checks no signature and holds no key.
package com.example.android.trivialdrivesample.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

    /** The store: Play's details JSON by product id; the purchases owned, by product id (main thread). */
    private static final Map<String, String> catalog = new ConcurrentHashMap<>();
    public static final Map<String, Purchase> owned = new LinkedHashMap<>();
    /** False stands for a device where Play's billing service is missing: setup then fails. */
    public static volatile boolean billingAvailable = true;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private volatile boolean mSetupDone = false;
    private boolean mAsyncInProgress = false;
    private boolean mDebugLog = false;
    private String mDebugTag = "IabHelper";
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * The context and key are ignored here; the sample helper keeps them for binding to Play and
     * for checking signatures.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    public static void addToCatalog(String sku, String price, long priceAmountMicros, String currencyCode) {
        try {
            catalog.put(sku, new JSONObject().put("productId", sku).put("price", price)
                    .put("price_amount_micros", priceAmountMicros).put("price_currency_code", currencyCode).toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void enableDebugLogging(boolean enable, String tag) {
        mDebugLog = enable;
        mDebugTag = tag;
    }

    private void logDebug(String msg) {
        if (mDebugLog) Log.d(mDebugTag, "In-app billing: " + msg);
    }

    /**
     * Setting up twice passes here, where the sample helper throws IllegalStateException; no
     * billing service is bound either.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        mSetupDone = billingAvailable;
        IabResult result = billingAvailable ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.")
                : new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
        logDebug(result.toString());
        mHandler.post(() -> listener.onIabSetupFinished(result));
    }

    public boolean isSetupDone() {
        return mSetupDone;
    }

    /**
     * Only clears the setup flag, where the sample helper also unbinds the service and marks
     * itself disposed so that later calls throw.
     */
    public void disposeWhenFinished() {
        mSetupDone = false;
    }

    /** Play's details JSON of each asked product that the catalog holds. */
    public ArrayList<String> getSkuDetails(ArrayList<String> skus) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skus) {
            if (catalog.containsKey(sku)) details.add(catalog.get(sku));
        }
        return details;
    }

    private void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncInProgress) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation + ") because another async operation is in progress.");
        }
        mAsyncInProgress = true;
        logDebug("Starting async operation: " + operation);
    }

    /** Starts the store's purchase screen; its result must be handed to handleActivityResult. */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
                                   String extraData) throws IabAsyncInProgressException {
        flagStartAsync("launchPurchaseFlow");
        mRequestCode = requestCode;
        mPurchaseListener = listener;
        Intent intent = new Intent("com.android.vending.billing.PURCHASE");
        intent.putExtra("sku", sku);
        intent.putExtra("developerPayload", extraData);
        act.startActivityForResult(intent, requestCode);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        mAsyncInProgress = false;
        IabResult result;
        Purchase purchase = null;
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else if (resultCode == Activity.RESULT_OK && data != null
                && data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK) == BILLING_RESPONSE_RESULT_OK) {
            try {
                purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
                owned.put(purchase.getSku(), purchase);
                result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
            } catch (JSONException | NullPointerException e) {
                purchase = null;
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
            }
        } else {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        }
        logDebug("Purchase result: " + result);
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /** Answers the owned purchases on the main thread. */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        flagStartAsync("refresh inventory");
        Inventory inventory = new Inventory(new ArrayList<>(owned.values()));
        mHandler.post(() -> {
            mAsyncInProgress = false;
            listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
        });
    }

    /** Drops the purchase from the owned ones and answers on the main thread. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        owned.remove(purchase.getSku());
        logDebug("Consumed " + purchase.getSku());
        mHandler.post(() -> listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())));
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }
}
