package com.jalnoren.aiolos.action;

/**
 * 设备报道任务
 */
public interface ReportTask {

    /**
     * 上报数据库中的时长数据
     */
    void report();
}
