/*
 * Takes a parsed memory map and stores its MemTotal value, with "MB" appended, in
 * SystemInfo.memTotal.
 */
package com.db.android.api.utils;

import java.util.Map;

public class InfoCallback {
    InfoCallback() {
    }

    /**
     * A null map leaves memTotal unchanged; a map with no MemTotal entry stores "nullMB".
     */
    public void onResult(Map<String, String> result) {
        if (result != null)
            try {
            	SystemInfo.memTotal = result.get("MemTotal") + "MB";
            } catch (Exception e) {
                e.printStackTrace();
            }
    }
}
