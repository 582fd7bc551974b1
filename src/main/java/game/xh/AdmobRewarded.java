/*
 * Loads and shows an AdMob rewarded video and forwards each of its lifecycle events to the game's
 * JavaScript module 'Admob'. One static instance, created by init, owns the rewarded-video object
 * and registers itself as its listener, so init must run before loadAd or showAd. Loading and
 * showing are posted to the UI thread. Each callback logs, then posts a JavaScript call to the GL
 * thread, where the Cocos2d-x script engine runs.
 */
package game.xh;

import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class AdmobRewarded implements RewardedVideoAdListener {

    private static final String TAG = "AdmobRewarded";
    private RewardedVideoAd mRewardedVideoAd;
    /**
     * Single shared instance; later init calls keep the first one and its activity.
     */
    private static AdmobRewarded admobRewarded = null;
    private AppActivity activity = null;

    public static synchronized void init(AppActivity activity) {
        if(admobRewarded == null) {
            admobRewarded = new AdmobRewarded(activity);
        }
    }

    private AdmobRewarded (AppActivity activity) {
        this.activity = activity;
        // Use an activity context to get the rewarded video instance.
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(activity);
        // Registering here means every callback below reaches this instance for as long as the
        // rewarded-video object lives.
        mRewardedVideoAd.setRewardedVideoAdListener(this);
    }

    public static void loadAd() {
        // Does nothing before init; the load result arrives later through onRewardedVideoAdLoaded
        // or onRewardedVideoAdFailedToLoad.
        if (admobRewarded != null) {
            admobRewarded.activity.runOnUiThread(new Runnable () {
                @Override
                public void run() {
                    admobRewarded.mRewardedVideoAd.loadAd("YOUR_REWARDED_AD_UNIT_ID",
                            new AdRequest.Builder().build());
                }
            });
        }
    }

    public static void showAd() {

        admobRewarded.activity.runOnUiThread(new Runnable () {
                @Override
                public void run() {
                        // If no video has finished loading, the call does nothing and no callback
                        // reaches the script, so the game should wait for onRewardedVideoAdLoaded.
                        if (admobRewarded.mRewardedVideoAd.isLoaded()) {
                                admobRewarded.mRewardedVideoAd.show();
                        }
                }
        });

    }

    @Override
    public void onRewardedVideoAdLoaded() {
        Log.i(TAG, "onRewardedVideoAdLoaded");
        // Script calls are posted to the GL thread rather than run on the calling thread, as every
        // callback here does.
        activity.runOnGLThread(new Runnable() {
            @Override
            public void run () {
                Cocos2dxJavascriptJavaBridge.evalString("require('Admob').onRewardedVideoAdLoaded()");
            }
        });
    }

    @Override
    public void onRewardedVideoAdOpened() {
        Log.i(TAG, "onRewardedVideoAdOpened");
        activity.runOnGLThread(new Runnable() {
            @Override
            public void run () {
                Cocos2dxJavascriptJavaBridge.evalString("require('Admob').onRewardedVideoAdOpened()");
            }
        });
    }

    @Override
    public void onRewardedVideoStarted() {
        Log.i(TAG, "onRewardedVideoStarted");
        activity.runOnGLThread(new Runnable() {
            @Override
            public void run () {
                Cocos2dxJavascriptJavaBridge.evalString("require('Admob').onRewardedVideoStarted()");
            }
        });
    }

    @Override
    public void onRewardedVideoAdClosed() {
        Log.i(TAG, "onRewardedVideoAdClosed");
        activity.runOnGLThread(new Runnable() {
            @Override
            public void run () {
                Cocos2dxJavascriptJavaBridge.evalString("require('Admob').onRewardedVideoAdClosed()");
            }
        });
    }

    @Override
    public void onRewarded(final RewardItem rewardItem) {
        Log.i(TAG, "onRewarded");
        activity.runOnGLThread(new Runnable() {
            @Override
            public void run () {
                // The reward type is quoted as a string and the amount is passed as a number; for
                // type coins and amount 10 the script runs onRewarded('coins', 10).
                Cocos2dxJavascriptJavaBridge.evalString("require('Admob').onRewarded('" +
                        rewardItem.getType() + "', " + rewardItem.getAmount() + ")");
            }
        });
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
        Log.i(TAG, "onRewardedVideoAdLeftApplication");
        activity.runOnGLThread(new Runnable() {
            @Override
            public void run () {
                Cocos2dxJavascriptJavaBridge.evalString("require('Admob').onRewardedVideoAdLeftApplication()");
            }
        });
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(final int errorCode) {
        Log.i(TAG, "onRewardedVideoAdFailedToLoad");
        activity.runOnGLThread(new Runnable() {
            @Override
            public void run () {
                // Only the numeric error code reaches the script, for example
                // onRewardedVideoAdFailedToLoad(3).
                Cocos2dxJavascriptJavaBridge.evalString("require('Admob').onRewardedVideoAdFailedToLoad(" + errorCode + ")");
            }
        });
    }
}
