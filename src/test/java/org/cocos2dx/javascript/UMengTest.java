/*
 * Robolectric tests of the UMeng wrapper that read, from the log under the UMGameAgent tag, what
 * reached the analytics agent. Each test builds an AppActivity to run UMeng.init, then compares
 * the agent's calls in order. Tests that start after earlier calls read only the entries added
 * since a count taken beforehand.
 */
package org.cocos2dx.javascript;

import static org.cocos2dx.javascript.TestSupport.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.oblanex.agents.UMeng;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UMengTest {
    private static List<String> agent() {
        return logs("UMGameAgent");
    }

    /** What reached the analytics agent since it had had `before` calls. */
    private static List<String> since(int before) {
        // The log is read twice, once for the entries and once for the end; with 3 entries before
        // and 6 now, the last three are returned.
        return agent().subList(before, agent().size());
    }

    private static void callLevelsAndEconomy() {
        UMeng.setPlayerLevel(5);
        UMeng.startLevel("1-1");
        UMeng.finishLevel("1-1");
        UMeng.failLevel("1-2");
        UMeng.exchange(0.99f, "USD", 100f, 1, "googleplay");
        UMeng.buy("sword", 2, 50f);
        UMeng.bonus("gem", 5, 1f, 3);
    }

    @Test
    public void activityLifecycleAndProfileReachTheAgent() {
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        // The configure call is expected to have logged 1 and null as its last two arguments.
        assertTrue(logs("UMConfigure").get(0).endsWith(", 1, null"));
        controller.pause();
        UMeng.login("player1");
        UMeng.logout();
        // The first three entries are expected from setup (init, then resume) and pause, followed
        // by the profile calls.
        assertEquals(Arrays.asList("setScenarioType E_DUM_GAME", "onResume", "onPause", "onProfileSignIn player1",
                "onProfileSignOff"), agent());
    }

    @Test
    public void eventsSendTheirLabelOrTheJsonValuesAsStrings() {
        Robolectric.buildActivity(AppActivity.class).setup();
        int before = agent().size();
        UMeng.count("share", "facebook");
        // The JSON values reach the agent as a map, printed as {lv=3, map=b}; JSON that does not
        // parse is expected to give an empty map.
        UMeng.event("level_up", "{\"lv\":3,\"map\":\"b\"}");
        UMeng.event("broken", "{\"lv\":");
        assertEquals(Arrays.asList("onEvent share facebook", "onEvent level_up {lv=3, map=b}", "onEvent broken {}"),
                since(before));
        // Exactly one line under the wrapper's own tag is expected, from the JSON that did not
        // parse.
        assertEquals(1, logs("UMengAgents").size());
    }

    @Test
    public void levelsAndEconomyReachTheAgentOnlyAfterInit() {
        // A null activity stands for a wrapper that was never initialised, so the level and
        // economy calls below must not reach the agent.
        UMeng.mActivity = null;
        callLevelsAndEconomy();
        assertTrue(agent().isEmpty());
        // Only exchange is expected to log under the wrapper's tag before init, and none of the
        // other calls are.
        assertEquals(Arrays.asList("exchange:0.99, USD, 100.0, 1, googleplay"), logs("UMengAgents"));

        Robolectric.buildActivity(AppActivity.class).setup();
        int before = agent().size();
        // After setup, the same seven calls are each expected to reach the agent once, in call
        // order.
        callLevelsAndEconomy();
        assertEquals(Arrays.asList("setPlayerLevel 5", "startLevel 1-1", "finishLevel 1-1", "failLevel 1-2",
                "exchange 0.99, USD, 100.0, 1, googleplay", "buy sword, 2, 50.0", "bonus gem, 5, 1.0, 3"), since(before));
    }
}
