/*
 * Handles results exactly as InfoCallback does: a non-null map stores its MemTotal value plus "MB"
 * in SystemInfo.memTotal.
 */
package com.db.android.api.utils;

import java.util.Map;

final class MemInfoCallback extends InfoCallback {
    @Override
    public final void onResult(Map<String, String> result) {
        if (result != null)
            try {
            	SystemInfo.memTotal = result.get("MemTotal") + "MB";
            } catch (Exception e) {
                e.printStackTrace();
            }
    }
}
