/*
 * Contract for syncing a string tag map for one signed-in account.
 */
package com.jalnoren.aiolos.action;

import java.util.Map;

/**
 * 用户标签同步
 */
public interface UserTagAction {

    void updateUserTag(long accountId, String loginSignature, Map<String, String> tagMap);
}
