package org.cocos2dx.javascript;

import android.content.Intent;
import android.os.Bundle;

import com.oblanex.agents.GooglePlayIAP;
import com.oblanex.agents.UMeng;

import game.xh.AdmobBanner;
import game.xh.AdmobRewarded;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's activity. The game's scripts call the static methods of GooglePlayIAP, UMeng,
 * AdmobBanner and AdmobRewarded; this activity creates them and forwards its lifecycle to them.
 */
public class AppActivity extends Cocos2dxActivity {
    private GooglePlayIAP mGooglePlayIAP;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mGooglePlayIAP = new GooglePlayIAP(this);
        UMeng.init(this);
        AdmobBanner.init(this);
        AdmobRewarded.init(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UMeng.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        UMeng.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Purchase screen results reach the billing side only through here; InAppPurchaseTest's
        // cancelled and paid results go this way.
        mGooglePlayIAP.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Billing is shut before the engine's own teardown; InAppPurchaseTest expects no
        // purchases-updated receiver left once the activity is destroyed.
        mGooglePlayIAP.onDestory();
        super.onDestroy();
    }
}
