/*
 * Drives a game through load, start and exit once registered, leaving subclasses to react in
 * onGameStart and onGameExit. register stores the config and adds the handler to the message
 * manager; engineStart publishes that config and either reports GameLoaded during a splash or
 * requests LoadGame with it; gameLoaded answers with startGame, which ends a pending splash
 * instead of starting when one is set.
 */
package com.ralbetec.jalnoren.engine.template;

import com.ralbetec.jalnoren.engine.EngineCallbackManager;
import com.ralbetec.jalnoren.engine.EngineHelper;
import com.ralbetec.jalnoren.engine.EngineMessageManager;
import com.ralbetec.jalnoren.engine.constants.GameStatus;

/**
 * 简单的 GameStatusHandler 实现。对app层有自动调用EngineCallbackManager 层的方法
 * 业务层可以只关注 重要回调
 */

public abstract class SimpleGameStatusHandler extends GameStatusHandler {

    String mGameConfig;
    boolean hasRegister = false;

    //注册
    public void register(String gameConfig){
        mGameConfig = gameConfig;
        EngineMessageManager.addGameStatusHandler(this);
        hasRegister = true;
    }

    //去掉注册
    public void unRegister(){
        hasRegister = false;
        EngineMessageManager.removeGameStatusHandler(this);
    }

    //根据 gameConfig 重新加载
    public void reload(String gameConfig){
        // The config is kept even when not registered, but only a registered handler sends
        // LoadGame, here through the untyped overload to engine type 0 and without updating
        // EngineHelper's config.
        mGameConfig = gameConfig;
        if (!hasRegister){
            return;
        }
        EngineCallbackManager.loadGame(gameConfig);
    }

    @Override
    public void engineStart() {
        EngineHelper.setGameConfig(mGameConfig);
        if (EngineHelper.needEndSplash()) {
            EngineMessageManager.dispatchGameStatus(GameStatus.GameLoaded);
        } else {
            EngineCallbackManager.loadGame(getEngineType(),mGameConfig);
        }
    }

    @Override
    public void gameLoaded() {
        EngineCallbackManager.startGame(getEngineType());
    }

    @Override
    public void gameStart() {
        onGameStart();
    }

    protected abstract void onGameStart();

    @Override
    public void gameExit() {
        EngineCallbackManager.existGame();
        onGameExit();
    }
    protected abstract void onGameExit();

    @Override
    public void gameCompleted() {
        onGameCompleted();
    }
    protected  void onGameCompleted(){
        gameExit();
    }

    protected int getEngineType(){
        return 0;
    }

    @Override
    public void gameDestroy() {
        onGameDestroy();
    }

    protected void onGameDestroy(){

    }
}
