/*
 * Static bridge from the game to the UMeng game-analytics SDK. init stores the activity and
 * configures the SDK for phone devices and the game scenario. Until init runs, the other methods
 * do nothing, because each one checks mActivity first; the only exception is the log line in
 * exchange.
 */
package com.oblanex.agents;

import android.util.Log;

import com.umeng.analytics.MobclickAgent;
import com.umeng.analytics.game.UMGameAgent;
import com.umeng.commonsdk.UMConfigure;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.cocos2dx.javascript.AppActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class UMeng {
    /**
     * Non-null only after init; every forwarding method uses this as its guard.
     */
    public static AppActivity mActivity = null;
    public static void init(AppActivity activity) {
        mActivity = activity;
        UMConfigure.init(mActivity, UMConfigure.DEVICE_TYPE_PHONE, null);
        UMGameAgent.setScenarioType(mActivity, MobclickAgent.EScenarioType.E_DUM_GAME);
    }

    /**
     * Passes the activity's resume to the SDK for session tracking; a call made before init is
     * ignored.
     */
    public static void onResume() {
        if (mActivity != null) {
            UMGameAgent.onResume(mActivity);
        }
    }

    public static void onPause() {
        if(mActivity != null) {
            UMGameAgent.onPause(mActivity);
        }
    }

    public static void setPushAlias(String accountID) {
    }

    public static void addPushTag(String name) {
    }

    public static void removePushTag(String name) {
    }

    public static void addWeightedTag(String name, int weight) {
    }

    public static void login(String ID) {
        if (mActivity != null) {
            UMGameAgent.onProfileSignIn(ID);
        }
    }

    public static void logout() {
        if (mActivity != null) {
            UMGameAgent.onProfileSignOff();
        }
    }

    public static void count(String eventID, String label) {
        if (mActivity != null) {
            UMGameAgent.onEvent(mActivity, eventID, label);
        }
    }

    /**
     * Turns a flat JSON object into string pairs for the SDK, so {"lv":3,"ok":true} becomes lv="3"
     * and ok="true", and a nested value becomes its JSON text. If the text does not parse, the
     * error is logged and the event is still sent with an empty map.
     */
    public static void event(String eventID, String eventParam) {
        if (mActivity != null) {
            final String TAG = "UMengAgents";
            Map<String, String> map = new HashMap<>();
            try {
                JSONObject jo = new JSONObject(eventParam);
                Iterator<String> it = jo.keys();
                while(it.hasNext()) {
                    String k = it.next();
                    Object v = jo.get(k);
                    map.put(k, v.toString());
                }
            } catch (JSONException e) {
                Log.e(TAG, "解析失败", e);
            }
            UMGameAgent.onEvent(mActivity, eventID, map);
        }
    }

    public static void setPlayerLevel(int level) {
        if (mActivity != null)
            UMGameAgent.setPlayerLevel(level);
    }

    public static void startLevel(String level) {
        if (mActivity != null)
            UMGameAgent.startLevel(level);
    }

    public static void finishLevel(String level) {
        if (mActivity != null)
            UMGameAgent.finishLevel(level);
    }

    public static void failLevel(String level) {
        if (mActivity != null)
            UMGameAgent.failLevel(level);
    }

    /**
     * Logs its arguments even before init; only the SDK call is skipped then.
     */
    public static void exchange(float currencyAmount, String currencyType, float virtualCurrencyAmount, int paySource, String channel) {
        Log.i("UMengAgents", "exchange:"+ currencyAmount +", "+currencyType +", "+virtualCurrencyAmount+", "+paySource+", "+channel);
        if (mActivity != null) {
            UMGameAgent.exchange(currencyAmount, currencyType, virtualCurrencyAmount, paySource, channel);
        }
    }

    public static void buy(String item, int amount, float price) {
        if (mActivity != null)
            UMGameAgent.buy(item, amount, price);
    }

    public static void bonus(String item, int amount, float price, int trigger) {
        if (mActivity != null)
             UMGameAgent.bonus(item, amount, price, trigger);
    }
}
