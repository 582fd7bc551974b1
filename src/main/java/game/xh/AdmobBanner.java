/*
 * Shows an AdMob banner inside a wrap-content RelativeLayout added on top of the game activity's
 * content, and logs the ad lifecycle events it receives as its own listener. A single static
 * instance holds the activity and the current AdView. init creates that instance and builds a
 * banner, and loadAd rebuilds the banner on the UI thread. Each build first calls removeAd, so at
 * most one banner layout from this class stays attached at a time. loadAd does nothing until init
 * has run.
 */
package game.xh;

import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import org.cocos2dx.javascript.AppActivity;

public class AdmobBanner extends AdListener {
    private AppActivity activity = null;
    /**
     * Shared instance used by all static methods; created by the first init and kept afterwards,
     * so later init calls keep the first activity.
     */
    private static AdmobBanner admobBanner = null;
    /**
     * Most recently built banner; removeAd uses it to find and detach its wrapper layout.
     */
    private AdView mAdView;

    private AdmobBanner (AppActivity activity) {
        this.activity = activity;
    }

    public static synchronized void init(AppActivity activity) {
        if(admobBanner == null) {
            admobBanner = new AdmobBanner(activity);
        }
        // Drops any banner from an earlier call before adding another; on the first call mAdView
        // is still null, so nothing is removed.
        removeAd();
        RelativeLayout layout = new RelativeLayout(admobBanner.activity);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        admobBanner.activity.addContentView(layout,layoutParams);
        RelativeLayout.LayoutParams adParams =new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        adParams.setMargins(0, 0, 0, 0);
        final AdView adView = new AdView(admobBanner.activity);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
        // The shared instance receives the load, open and close callbacks, which only print to
        // standard output.
        adView.setAdListener(admobBanner);
        adParams.addRule(RelativeLayout.ALIGN_TOP);
        adParams.addRule(RelativeLayout.ALIGN_BASELINE);
       AdRequest adRequest = new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build();
        adView.loadAd(adRequest);
        adView.setBackgroundColor(Color.BLACK);
        // The later call wins, so the banner ends with a transparent background.
        adView.setBackgroundColor(Color.TRANSPARENT);
        layout.addView(adView,adParams);
        // Stored only after the view is inside its layout, which removeAd relies on when it climbs
        // from the AdView to the layout's parent.
        admobBanner.mAdView  = adView;
    }

    public static void loadAd() {
        if(admobBanner != null) {
            // The view work is posted to the UI thread because Android views may only be changed
            // there; calls made before init are ignored.
            admobBanner.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    removeAd();
                    RelativeLayout layout = new RelativeLayout(admobBanner.activity);
                    ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                    admobBanner.activity.addContentView(layout,layoutParams);
                    RelativeLayout.LayoutParams adParams =new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
                    adParams.setMargins(0, 0, 0, 0);
                    final AdView adView = new AdView(admobBanner.activity);
                    adView.setAdSize(AdSize.BANNER);
                    adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
                    adView.setAdListener(admobBanner);
                    adParams.addRule(RelativeLayout.ALIGN_TOP);
                    adParams.addRule(RelativeLayout.ALIGN_BASELINE);
                    AdRequest adRequest = new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build();
                    adView.loadAd(adRequest);
                    adView.setBackgroundColor(Color.BLACK);
                    adView.setBackgroundColor(Color.TRANSPARENT);
                    layout.addView(adView,adParams);
                    admobBanner.mAdView  = adView;
                }
            });
        }
    }

    private static void removeAd() {
        if(admobBanner.mAdView != null) {
            // The AdView's parent is its wrapper RelativeLayout; removing that wrapper from its
            // own parent detaches the whole banner, and destroy then releases the ad view.
            ViewGroup layout = (ViewGroup) admobBanner.mAdView.getParent();
            ((ViewGroup) layout.getParent()).removeView(layout);
            admobBanner.mAdView.destroy();
        }
    }

    @Override
    public void onAdLoaded () {
        System.out.println("AdmobBanner onAdLoaded");
    }

    @Override
    public void onAdFailedToLoad (int errorCode) {
        System.out.println("AdmobBanner onAdFailedToLoad " + errorCode);
    }

    @Override
    public void onAdOpened () {
        System.out.println("AdmobBanner onAdOpened");
    }

    @Override
    public void onAdLeftApplication () {
        System.out.println("AdmobBanner onAdLeftApplication");
    }

    @Override
    public void onAdClosed () {
        System.out.println("AdmobBanner onAdClosed");
    }

}
