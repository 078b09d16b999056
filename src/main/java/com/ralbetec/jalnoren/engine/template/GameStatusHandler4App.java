/*
 * On engine start, reports GameLoaded straight away while a splash is pending, otherwise asks the
 * engines for getEngineType, 0 meaning engines 1 and 2, to load the game with no config.
 */
package com.ralbetec.jalnoren.engine.template;

import com.ralbetec.jalnoren.engine.EngineCallbackManager;
import com.ralbetec.jalnoren.engine.EngineHelper;
import com.ralbetec.jalnoren.engine.EngineMessageManager;
import com.ralbetec.jalnoren.engine.constants.GameStatus;

/**
 * APP 使用的 GameStatusHandler：闪屏未结束时直接派发 GameLoaded，
 * 否则通知引擎加载游戏
 */

public abstract class GameStatusHandler4App extends FullGameStatusHandler{

    protected int getEngineType(){
        return 0;
    }

    @Override
    public void engineStart() {
        if (EngineHelper.needEndSplash()) {
            EngineMessageManager.dispatchGameStatus(GameStatus.GameLoaded);
        } else {
            EngineCallbackManager.loadGame(getEngineType());
        }
    }

    @Override
    public void gameDestroy() {
        //APP 销毁时候不需要执行任何东西
    }
}
