/*
 * Hosts a UnityPlayer inside an engine view and relays the host activity's lifecycle, focus,
 * configuration, memory and key events to it. The constructor creates the player and adds it at
 * full size, so it exists before any lifecycle call. onCreate then records the activity, which
 * onUnityPlayerUnloaded later uses to send the task to the back. Most callbacks return early while
 * mUnityPlayer is null.
 */
package com.ralbetec.jalnoren.unity;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import com.ralbetec.jalnoren.engine.template.BaseEngineView;
import com.unity3d.player.IUnityPlayerLifecycleEvents;
import com.unity3d.player.UnityPlayer;

public class UnityContentView extends BaseEngineView implements IUnityPlayerLifecycleEvents {
    protected UnityPlayer mUnityPlayer;
    Activity mActivity;

    public UnityContentView(Context context) {
        this(context, null);
    }

    public UnityContentView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UnityContentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        // Passing this as the lifecycle listener routes the player's unload and quit events back
        // to this view.
        mUnityPlayer = new UnityPlayer(getContext(), this);
        mUnityPlayer.requestFocus();
        addView(mUnityPlayer, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
    }

    private Activity getActivity() {
        return mActivity;
    }

    @Override
    public void onCreate(Activity activity) {
        mActivity = activity;
        // Android accepts window features only before the activity's content is set, so onCreate
        // must run before the activity's setContentView.
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Reads the unity intent extra and passes it through the overridable hook. The result is
        // then written back into the same extra, so a null extra stays null unless a subclass
        // changes it.
        String cmd = activity.getIntent().getStringExtra("unity");
        cmd = updateUnityCommandLineArguments(cmd);
        activity.getIntent().putExtra("unity", cmd);
    }

    /**
     * A subclass hook that, as written here, returns its argument unchanged.
     */
    protected String updateUnityCommandLineArguments(@SuppressWarnings("checkstyle:unused") String cmdLine) {
        return cmdLine;
    }

    @Override
    public void onResume(Activity activity) {
        if (mUnityPlayer == null) {
            return;
        }
        mUnityPlayer.resume();
        // After resuming, the view makes sure the player has focus and reports window focus as
        // gained, so the player gets input and focus state even without a separate focus callback.
        setFocus();
        onWindowFocusChanged(true);

    }

    @Override
    public void onPause(Activity activity) {
        if (mUnityPlayer == null) {
            return;
        }
        mUnityPlayer.pause();
    }

    @Override
    public void onDestroy(Activity activity) {
        if (mUnityPlayer == null) {
            return;
        }

        try {
            // Any exception from destroy is printed and swallowed, so onDestroy does not throw
            // from here.
            mUnityPlayer.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        mUnityPlayer.newIntent(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onStart(Activity activity) {

    }

    @Override
    public void onStop(Activity activity) {

    }

    @Override
    public void onLowMemory() {
        mUnityPlayer.lowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        // Other levels are ignored.
        if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
            mUnityPlayer.lowMemory();
        }
    }

    @Override
    public SurfaceView getGameSurfaceView() {
        try {
            // Returns the player's first child only if it is a SurfaceView. For example, if the
            // player has no children, getChildAt(0) returns null, the instanceof check fails, and
            // the method returns null; any exception also ends in null.
            View view = mUnityPlayer.getChildAt(0);
            if (view instanceof SurfaceView) {
                return (SurfaceView) view;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mUnityPlayer == null) {
            return;
        }
        mUnityPlayer.configurationChanged(newConfig);

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (mUnityPlayer == null) {
            return;
        }
        mUnityPlayer.windowFocusChanged(hasFocus);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (mUnityPlayer == null) {
            return super.dispatchKeyEvent(event);
        }
        // Once the player exists, every key event goes to it and its handling result is returned;
        // the default dispatch is bypassed.
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    public void onUnityPlayerUnloaded() {
        if (getActivity() != null) {
            // Passing true moves the whole task to the back even when this activity is not the
            // task's root.
            getActivity().moveTaskToBack(true);
        }
    }

    @Override
    public void onUnityPlayerQuitted() {

    }

    @Override
    public void release() {

    }

    public void setFocus() {
        // Requests focus only when the player does not already have it.
        if (mUnityPlayer != null && !mUnityPlayer.hasFocus()) {
            mUnityPlayer.requestFocus();
        }
    }
}
