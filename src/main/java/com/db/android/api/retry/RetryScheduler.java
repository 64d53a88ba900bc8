/*
 * Queues tracking URLs for delivery on one lazily started background looper thread, so sends run
 * one at a time off the caller's thread. report hands a single new URL to that queue. retryAll
 * reloads every row cached in RetryStore and requeues it, throttled by a shared next-sync time
 * kept in seconds.
 */
package com.db.android.api.retry;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.db.android.api.entity.DescriptorEntity;
import com.db.android.api.utils.BitmapCommonUtils;
import com.db.android.api.utils.SystemInfo;

import java.util.List;

/**
 * A simple thread queue to send requests.
 */
public class RetryScheduler {

    private static Handler handler = null;
    private static HandlerThread handlerThread = null;

    public static void report(Context context, String url) {
        DescriptorEntity entity = new DescriptorEntity(url);
        enqueue(context, entity);
    }

    public static synchronized void retryAll(Context context) {
        long current = BitmapCommonUtils.currentTimeSeconds();
        // When the network type reads "0" nothing is loaded and nextSyncTime is left untouched.
        if (!SystemInfo.getNetworkType(context).equals("0")) {
            if (nextSyncTime == 0L || current >= nextSyncTime) {
                List<DescriptorEntity> list = RetryStore.getInstance(context).loadAll();
                if (list != null && list.size() != 0) {
                    int num = list.size();
                    // Allows ten seconds per queued row before the next full retry: 3 rows give
                    // 30, so nextSyncTime becomes current plus 30.
                    long time = num * 10000 / 1000;
                    nextSyncTime = current + time;
                    for (DescriptorEntity entity : list) {
                        enqueue(context, entity);
                    }
                }
            }
        }
    }

    /**
     * 传入URL对象，启动重发任务
     */
    private static void enqueue(Context context, DescriptorEntity entry) {
        // The thread and its handler are created together under the class lock, so concurrent
        // first calls start only one thread.
        synchronized (RetryScheduler.class) {
            if (handlerThread == null) {
                handlerThread = new HandlerThread("DBMonitor");
                handlerThread.start();
                handler = new Handler(handlerThread.getLooper());
            }
        }
        handler.post(new RetryTask(context, entry));
    }

    private static void startThread() {
        synchronized (RetryScheduler.class) {
            if (handlerThread == null) {
                handlerThread = new HandlerThread("DBMonitor");
                handlerThread.start();
                handler = new Handler(handlerThread.getLooper());
            }
        }
    }

    private static long nextSyncTime;
}
