// Stand-in for the UMeng analytics SDK (not served by a package registry): only the scenario
// types that the game names.
package com.umeng.analytics;

public class MobclickAgent {
    public enum EScenarioType {
        E_DUM_GAME
    }
}
