/*
 * Sends one queued tracking URL as an HTTP request and reports the outcome to RetryStore. getURL
 * first fills placeholders in the stored URL with device values, and openConnection applies
 * timeouts chosen by network type. send then maps the response code or an I/O failure to a success
 * or failure call on the store, which deletes, updates or inserts the row.
 */
package com.db.android.api.retry;

import android.content.Context;

import com.db.android.api.bitmap.core.CacheKeyUtils;
import com.db.android.api.bitmap.core.DeviceIdentifiers;
import com.db.android.api.bitmap.core.Logger;
import com.db.android.api.entity.DescriptorEntity;
import com.db.android.api.utils.SystemInfo;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * this objects allow for our library to send data to a http server.
 */
public final class RetrySender {

    /**
     * Used for both the connect and read timeouts when the network type is "1"; every other type
     * gets the ten-second value.
     */
    private static int FAST_TIMEOUT_MS = 5000;
    private static int SLOW_TIMEOUT_MS = 10000;

    private Context mContext = null;
    private DescriptorEntity entity = null;

    public RetrySender(Context context, DescriptorEntity entry) {
        mContext = context.getApplicationContext();
        entity = entry;
    }

    private HttpURLConnection openConnection() throws IOException {
        URL u = getURL();
        HttpURLConnection conn = (HttpURLConnection) u.openConnection();
        int readTimeout = -1;
        String networkType = SystemInfo.getNetworkType(mContext);
        if (networkType.equals("1")) {
            readTimeout = FAST_TIMEOUT_MS;
        } else {
            readTimeout = SLOW_TIMEOUT_MS;
        }
        conn.setReadTimeout(readTimeout);
        conn.setConnectTimeout(readTimeout);
        conn.setUseCaches(false);
        // Redirects are not followed, so send sees the 3xx reply itself, and it counts as success
        // there.
        conn.setInstanceFollowRedirects(false);
        return conn;
    }

    /**
     * get url
     */
    private URL getURL() {
        // Each placeholder spelling is checked in turn and replaced everywhere it occurs. Only the
        // package name is inserted without passing through CacheKeyUtils.encode.
        String url = entity.getURLTrackingCode();
        URL u = null;
        try {
            // The double-underscore forms must run before the single-underscore ones: "__mac__"
            // contains "_mac_", so checking "_mac_" first would leave stray underscores around the
            // value.
            if (url.contains("__mac__")) {
                String mac = DeviceIdentifiers.getMacAddress(mContext);
                url = url.replace("__mac__", CacheKeyUtils.encode(mac));
            }
            if (url.contains("__MAC__")) {
                String mac = DeviceIdentifiers.getMacAddress(mContext);
                url = url.replace("__MAC__", CacheKeyUtils.encode(mac));
            }

            if (url.contains("_mac_")) {
                String mac = DeviceIdentifiers.getMacAddress(mContext);
                url = url.replace("_mac_", CacheKeyUtils.encode(mac));
            }
            if (url.contains("_MAC_")) {
                String mac = DeviceIdentifiers.getMacAddress(mContext);
                url = url.replace("_MAC_", CacheKeyUtils.encode(mac));
            }
            if (url.contains("%MAC%")) {
                String mac = DeviceIdentifiers.getMacAddress(mContext);
                url = url.replace("%MAC%", CacheKeyUtils.encode(mac));
            }
            if (url.contains("%mac%")) {
                String mac = DeviceIdentifiers.getMacAddress(mContext);
                url = url.replace("%mac%", CacheKeyUtils.encode(mac));
            }
            if (url.contains("%dm%")) {
                String packageName = mContext.getPackageName();
                url = url.replace("%dm%", packageName);
            }
            if (url.contains("__ANDROID__")) {
                String androidID = DeviceIdentifiers.getAndroidId(mContext);
                url = url.replace("__ANDROID__", CacheKeyUtils.encode(androidID));
            }
            if (url.contains("__ANDROIDID__")) {
                String androidID = DeviceIdentifiers.getAndroidId(mContext);
                url = url.replace("__ANDROIDID__", CacheKeyUtils.encode(androidID));
            }
            if (url.contains("__android__")) {
                String androidID = DeviceIdentifiers.getAndroidId(mContext);
                url = url.replace("__android__", CacheKeyUtils.encode(androidID));
            }
            // Runs after "__ANDROID__" for the same reason, as that token contains "_ANDROID_".
            if (url.contains("_ANDROID_")) {
                String androidID = DeviceIdentifiers.getAndroidId(mContext);
                url = url.replace("_ANDROID_", CacheKeyUtils.encode(androidID));
            }
            if (url.contains("__IMEI__")) {
                String imei = DeviceIdentifiers.getImei(mContext);
                url = url.replace("__IMEI__", CacheKeyUtils.encode(imei));
            }

            Logger.debug("retry after url:" + url);
            // A malformed result makes getURL return null; openConnection then throws a
            // NullPointerException, which send catches without touching the store.
            u = new URL(url);
        } catch (MalformedURLException e) {
            u = null;
            e.printStackTrace();
        }
        return u;
    }

    /**
     * Sends the request and records the result in the retry store.
     */
    public final void send() {
        HttpURLConnection conn = null;
        RetryStore store = RetryStore.getInstance(mContext);
        try {
            conn = openConnection();
            if (conn != null) {
                conn.connect();
                int code = conn.getResponseCode();
                // Negative codes and anything from 400 up count as failure. For example, 204 or
                // 302 deletes an existing row, while 404 goes to the failure branch of store.
                if (code < 0 || code >= 400) {
                    Logger.debug("retry status: fail ,times" + entity.getTimes());
                    store.store(entity, false);
                } else {
                    Logger.debug("retry  status: ok ,times" + entity.getTimes());
                    store.store(entity, true);
                }
            }

        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            Logger.debug("retry  status: fail,times" + entity.getTimes());
            // Connection and read failures, including timeouts, are recorded as a failed attempt.
            store.store(entity, false);
        } finally {
            if (conn != null) {
                // Disconnect runs on every path once a connection object exists.
                conn.disconnect();
            }
        }
    }
}
