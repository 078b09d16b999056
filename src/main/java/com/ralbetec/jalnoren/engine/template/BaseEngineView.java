/*
 * Abstract RelativeLayout that an engine creates through IEngine.createEngineView. The host
 * activity forwards its lifecycle calls, new intents, activity results and memory warnings to it.
 * getGameSurfaceView exposes the SurfaceView inside it. Each implementation defines what every
 * call does, and release() is a teardown step separate from onDestroy.
 */
package com.ralbetec.jalnoren.engine.template;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

/**
 * 引擎视图，宿主 Activity 把生命周期转给它
 */
public abstract class BaseEngineView extends RelativeLayout {

    public BaseEngineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 在 setContentView 之前调用
     */
    public abstract void onCreate(Activity activity);

    public abstract void onStart(Activity activity);

    public abstract void onResume(Activity activity);

    public abstract void onPause(Activity activity);

    public abstract void onStop(Activity activity);

    public abstract void onDestroy(Activity activity);

    public abstract void onNewIntent(Intent intent);

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    public abstract void onLowMemory();

    public abstract void onTrimMemory(int level);

    public abstract SurfaceView getGameSurfaceView();

    public abstract void release();
}
