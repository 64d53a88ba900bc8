package com.db.android.api.utils;

import java.util.Map;

final class MemInfoCallback extends InfoCallback {
    @Override
    public final void onResult(Map<String, String> result) {
        if (result != null)
            try {
            	String memValue = (String)result.get("MemTotal");
            	SystemInfo.memTotal = (memValue + "MB");
            } catch (Exception localException) {
                localException.printStackTrace();
            }
    }
}
