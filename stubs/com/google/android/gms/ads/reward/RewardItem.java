// Stand-in for the AdMob SDK (not served on Maven Central): the reward a watched video gives.
package com.google.android.gms.ads.reward;

public interface RewardItem {
    String getType();

    int getAmount();
}
