package com.jalnoren.aiolos.report;

import com.jalnoren.aiolos.pojo.UserActiveBean;

/**
 * 初始化报道
 */
public interface ActiveReporter {

    /**
     * 上报当前会话的时长对象
     */
    void report(UserActiveBean userActiveBean);
}
