/*
 * Contract for reporting login state: an account id, login signature, VIP type and VIP start and
 * end times, with a getter and setter for each value.
 */
package com.jalnoren.aiolos.action;

/**
 * 登录状态上报
 */
public interface LoginAction {

    void reportLoginState(long accountId, String loginSignature, int vipType, long startTime, long endTime);

    long getAccountId();

    void setAccountId(long accountId);

    String getLoginSignature();

    void setLoginSignature(String loginSignature);

    int getVipType();

    void setVipType(int vipType);

    long getVipStartTime();

    void setVipStartTime(long vipStartTime);

    long getVipEndTime();

    void setVipEndTime(long vipEndTime);
}
