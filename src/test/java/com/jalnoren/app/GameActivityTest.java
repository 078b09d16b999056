/*
 * Checks that GameActivity puts a UnityContentView holding a UnityPlayer into its content view,
 * and passes lifecycle, memory, focus and key events on to that player. It also checks that
 * EngineFactory's engine sends game callbacks to Unity as messages. The UnityPlayer class here
 * records calls in its calls list and messages in its static sentMessages list, and the asserts
 * compare those lists.
 */
package com.jalnoren.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.ralbetec.jalnoren.engine.EngineFactory;
import com.ralbetec.jalnoren.unity.UnityContentView;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    @Test
    public void showsUnityViewAndForwardsLifecycle() {
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        GameActivity activity = controller.get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        UnityContentView view = (UnityContentView) content.getChildAt(0);
        UnityPlayer player = (UnityPlayer) view.getChildAt(0);
        assertNotNull(view.getGameSurfaceView());
        assertTrue(player.calls.contains("resume"));

        // The calls made during setup are cleared, so the list below holds only what follows.
        player.calls.clear();
        controller.pause().newIntent(new Intent());
        activity.onLowMemory();
        activity.onTrimMemory(15);
        // Only one of the two trim levels is passed on as lowMemory, which together with
        // onLowMemory gives two lowMemory entries.
        activity.onTrimMemory(5);
        controller.windowFocusChanged(false);
        // The back key is reported as handled and reaches the player as injectEvent with key code
        // 4.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        controller.stop().destroy();
        // pause and destroy are passed on, but the stop between them does not appear in the list.
        assertEquals(List.of("pause", "newIntent", "lowMemory", "lowMemory", "windowFocusChanged:false",
                "injectEvent:4", "destroy"), player.calls);
    }

    @Test
    public void engineCallbacksGoToNativePluginEventHandler() {
        // sentMessages is static and keeps entries from earlier tests, so it is emptied first.
        UnityPlayer.sentMessages.clear();
        EngineFactory.getEngine(1).gameCallback("Pay");
        EngineFactory.getEngine(1).gameCallback("Login", "{\"id\":1}");
        assertEquals(2, UnityPlayer.sentMessages.size());
        // A callback without data goes to NativePluginEventHandler with an empty string as its
        // third element.
        assertArrayEquals(new String[]{"NativePluginEventHandler", "Pay", ""}, UnityPlayer.sentMessages.get(0));
        assertArrayEquals(new String[]{"NativePluginEventHandler", "Login", "{\"id\":1}"},
                UnityPlayer.sentMessages.get(1));
    }
}
