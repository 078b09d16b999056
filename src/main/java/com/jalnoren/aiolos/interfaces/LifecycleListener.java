package com.jalnoren.aiolos.interfaces;

/**
 * 应用前后台的监听，各方法默认不做处理
 */
public abstract class LifecycleListener {

    /**
     * @param visible  是否回到前台
     * @param duration 回到前台时为在后台的时长，进入后台时为在前台的时长（毫秒）
     */
    public void onResume(boolean visible, long duration) {
    }

    /**
     * @param duration 在前台的时长（毫秒）
     */
    public void onPause(long duration) {
    }

    /**
     * @param isFront      是否回到前台
     * @param awayDuration 在后台的时长（毫秒）
     */
    public void onPreFromGround(boolean isFront, long awayDuration) {
    }

    /**
     * @param backgroundDuration 在后台的时长（毫秒）
     */
    public void onExit(long backgroundDuration) {
    }
}
