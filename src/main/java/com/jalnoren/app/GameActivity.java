/*
 * Hosts one engine view for the activity's whole life, created in onCreate and handed every
 * lifecycle, result, memory and key event; the other callbacks assume onCreate has created it.
 */
package com.jalnoren.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.ralbetec.jalnoren.engine.EngineFactory;
import com.ralbetec.jalnoren.engine.template.BaseEngineView;

/**
 * 游戏页：显示 Unity 引擎视图，并把生命周期转给它
 */
public class GameActivity extends Activity {
    private BaseEngineView mEngineView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The engine view gets its own onCreate before it becomes the content view.
        mEngineView = EngineFactory.getEngine(1).createEngineView(this);
        mEngineView.onCreate(this);
        setContentView(mEngineView);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mEngineView.onStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mEngineView.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mEngineView.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mEngineView.onStop(this);
    }

    @Override
    protected void onDestroy() {
        // Teardown runs the engine first, then super, the reverse of the other callbacks where
        // super goes first; keep this order when changing them.
        mEngineView.onDestroy(this);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        mEngineView.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results reach the engine after the activity's own handling.
        mEngineView.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mEngineView.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        mEngineView.onTrimMemory(level);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The engine sees keys first; the activity handles a key only when the engine returns
        // false.
        return mEngineView.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
    }
}
