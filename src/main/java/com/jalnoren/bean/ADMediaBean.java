package com.jalnoren.bean;

import lombok.Getter;
import lombok.Setter;

/**
 * An item of the logo wall.
 */
@Getter
@Setter
public class ADMediaBean {

    // 图标路径：assets 内置图片 "res/img/..." 或本地文件路径
    private String localImagePath;

    // 角标："1" new，"2" hot，其他无
    private String tag;
}
