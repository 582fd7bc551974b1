// Stand-in for the UMeng game analytics agent (not served by a package registry): nothing is
// sent anywhere; each call is written to the log under the tag "UMGameAgent" with its arguments.
package com.umeng.analytics.game;

import android.content.Context;
import android.util.Log;

import com.umeng.analytics.MobclickAgent;

import java.util.Map;
import java.util.TreeMap;

/**
 * Every Context argument is ignored and no state is kept between calls, so neither the sessions
 * timed by onResume and onPause nor the profile from onProfileSignIn is tracked, as UMeng's agent
 * does; only the log shows each call.
 */
public class UMGameAgent {
    private static final String TAG = "UMGameAgent";

    public static void setScenarioType(Context context, MobclickAgent.EScenarioType type) {
        Log.i(TAG, "setScenarioType " + type);
    }

    public static void onResume(Context context) {
        Log.i(TAG, "onResume");
    }

    public static void onPause(Context context) {
        Log.i(TAG, "onPause");
    }

    public static void onProfileSignIn(String id) {
        Log.i(TAG, "onProfileSignIn " + id);
    }

    public static void onProfileSignOff() {
        Log.i(TAG, "onProfileSignOff");
    }

    public static void onEvent(Context context, String eventId, String label) {
        Log.i(TAG, "onEvent " + eventId + " " + label);
    }

    public static void onEvent(Context context, String eventId, Map<String, String> map) {
        Log.i(TAG, "onEvent " + eventId + " " + new TreeMap<>(map));
    }

    public static void setPlayerLevel(int level) {
        Log.i(TAG, "setPlayerLevel " + level);
    }

    public static void startLevel(String level) {
        Log.i(TAG, "startLevel " + level);
    }

    public static void finishLevel(String level) {
        Log.i(TAG, "finishLevel " + level);
    }

    public static void failLevel(String level) {
        Log.i(TAG, "failLevel " + level);
    }

    public static void exchange(float currencyAmount, String currencyType, float virtualCurrencyAmount, int paySource, String channel) {
        Log.i(TAG, "exchange " + currencyAmount + ", " + currencyType + ", " + virtualCurrencyAmount + ", " + paySource + ", " + channel);
    }

    public static void buy(String item, int amount, float price) {
        Log.i(TAG, "buy " + item + ", " + amount + ", " + price);
    }

    public static void bonus(String item, int amount, float price, int trigger) {
        Log.i(TAG, "bonus " + item + ", " + amount + ", " + price + ", " + trigger);
    }
}
