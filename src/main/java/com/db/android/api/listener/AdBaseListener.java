package com.db.android.api.listener;

/**
 * 广告监听器的基础类型
 */
public interface AdBaseListener {
}
