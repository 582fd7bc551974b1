package org.cocos2dx.javascript;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.robolectric.shadows.ShadowLog;

/** What the tests share: waiting on the main looper, and reading the log. */
final class TestSupport {
    private TestSupport() {
    }

    /**
     * Runs the main looper until done holds (HTTP answers and billing come back there), 20 s at
     * most; one task at a time, with time between them for the work they start on other threads.
     */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // 2000 rounds of 10 ms make the 20 s limit; done is checked before each round, so a
        // condition already true runs no task.
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // Checked again so a condition met by the last task still passes.
        assertTrue("timed out", done.getAsBoolean());
    }

    static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    /** The scripts the Java side handed to the game. */
    static List<String> scripts() {
        return logs(Cocos2dxJavascriptJavaBridge.TAG);
    }

    /** The views of a type in a view tree. */
    static <T> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        // The root counts too, so find(content, ...) includes content itself when it matches.
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }
}
