// Stand-in for the Unity engine's com.unity3d.player.UnityPlayer (the engine is not part of this
// project): a FrameLayout holding a plain SurfaceView where the game would render. It runs no game;
// it keeps every message sent to it and the lifecycle calls it gets, so a run or a test can read them.
package com.unity3d.player;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer extends FrameLayout {
    /** Each message sent: {gameObject, methodName, message}, oldest first. */
    public static final List<String[]> sentMessages = new CopyOnWriteArrayList<>();

    /** The calls this player got from its host, oldest first, e.g. "resume" or "windowFocusChanged:true". */
    public final List<String> calls = new ArrayList<>();

    public UnityPlayer(Context context, IUnityPlayerLifecycleEvents lifecycleEvents) {
        super(context);
        addView(new SurfaceView(context));
    }

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        sentMessages.add(new String[]{gameObject, methodName, message});
    }

    public void resume() {
        calls.add("resume");
    }

    public void pause() {
        calls.add("pause");
    }

    public void destroy() {
        calls.add("destroy");
    }

    public void newIntent(Intent intent) {
        calls.add("newIntent");
    }

    public void lowMemory() {
        calls.add("lowMemory");
    }

    public void configurationChanged(Configuration newConfig) {
        calls.add("configurationChanged");
    }

    public void windowFocusChanged(boolean hasFocus) {
        calls.add("windowFocusChanged:" + hasFocus);
    }

    /** The engine takes every key event. */
    public boolean injectEvent(KeyEvent event) {
        calls.add("injectEvent:" + event.getKeyCode());
        return true;
    }
}
