/*
 * Bundles one AppBean, one DevBean and the event rows, already as strings.
 */
package com.jalnoren.aiolos.pojo;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * 一次事件上报的数据：应用、设备和事件行
 */
@Getter
@Setter
public class DataBean {
    private AppBean app;
    private DevBean dev;
    private List<String> events;
}
