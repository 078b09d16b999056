/*
 * Carries the session duration list plus two extra string fields.
 */
package com.jalnoren.aiolos.pojo;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * 设备初始化、设备报道上传的数据
 */
@Getter
@Setter
public class UploadBean {
    private List<UserActiveBean> list;
    private String promoteHuawei;
    private String functionCode;
}
