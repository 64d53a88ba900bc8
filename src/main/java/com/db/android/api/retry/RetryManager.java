/*
 * Resends stored reports by calling RetryScheduler.retryAll with the context.
 */
package com.db.android.api.retry;

import android.content.Context;

/**
 * 重发入口：重新发送缓存中未上报成功的地址
 */
public class RetryManager {

    public static void init(Context context) {
        RetryScheduler.retryAll(context);
    }
}
