/*
 * Wraps one entity as a Runnable for the scheduler's handler, so a fresh RetrySender builds and
 * sends its request on that thread.
 */
package com.db.android.api.retry;

import android.content.Context;

import com.db.android.api.entity.DescriptorEntity;

final class RetryTask implements Runnable {

    private DescriptorEntity entity;

    private Context mContext;

    RetryTask(Context context, DescriptorEntity entry) {
        mContext = context;
        entity = entry;
    }

    @Override
    public final void run() {
        new RetrySender(mContext, entity).send();
    }
}
