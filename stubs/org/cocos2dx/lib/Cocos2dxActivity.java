// Stand-in for the Cocos2d-x engine's activity: the engine, its GL view and its JavaScript
// runtime are not part of this project. Tasks for the engine's thread run on the main thread.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Cocos2dxActivity extends Activity {
    private final Handler mGLHandler = new Handler(Looper.getMainLooper());

    /**
     * Main thread here, not Cocos2d-x's GL thread.
     */
    public void runOnGLThread(Runnable runnable) {
        mGLHandler.post(runnable);
    }
}
