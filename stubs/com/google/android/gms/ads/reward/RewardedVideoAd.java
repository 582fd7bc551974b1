// Stand-in for the AdMob SDK's rewarded video (not served on Maven Central): no video is
// played; a load tells the listener on the main thread that the ad loaded, and showing a loaded
// ad tells it opened, started, rewarded (one "coins" item of 10) and closed.
package com.google.android.gms.ads.reward;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {
    private static final RewardItem REWARD = new RewardItem() {
        public String getType() {
            return "coins";
        }

        public int getAmount() {
            return 10;
        }
    };

    private RewardedVideoAdListener mListener;
    private boolean mLoaded;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        mListener = listener;
    }

    public void loadAd(String adUnitId, AdRequest adRequest) {
        new Handler(Looper.getMainLooper()).post(() -> {
            mLoaded = true;
            mListener.onRewardedVideoAdLoaded();
        });
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    /**
     * Calls back at once, loaded or not; AdMob reports as the video plays.
     */
    public void show() {
        mLoaded = false;
        mListener.onRewardedVideoAdOpened();
        mListener.onRewardedVideoStarted();
        mListener.onRewarded(REWARD);
        mListener.onRewardedVideoAdClosed();
    }
}
