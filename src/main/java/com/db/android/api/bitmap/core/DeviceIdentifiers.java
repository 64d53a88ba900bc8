/*
 * Collects device identifiers. getUniqueId uses the IMEI if there is one, then the secure
 * ANDROID_ID setting, then the Wi-Fi MAC address, and passes the chosen value through
 * CacheKeyUtils.hash. getAppDeviceId hashes that result again with the package name and AdConfig's
 * app key, so the value differs from app to app. The lookup helpers return an empty string rather
 * than null when an identifier can't be read.
 */
package com.db.android.api.bitmap.core;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.db.android.api.AdConfig;
import com.db.android.api.utils.SystemInfo;

import java.net.NetworkInterface;
import java.net.SocketException;

public final class DeviceIdentifiers {

    public static String getAppDeviceId(Context context) {
        return CacheKeyUtils.hash(DeviceIdentifiers.getUniqueId(context) + context.getPackageName() + AdConfig.getAppKey());
    }

    public static String getUniqueId(Context context){
        if (!TextUtils.isEmpty(DeviceIdentifiers.getImei(context)))
            return CacheKeyUtils.hash(DeviceIdentifiers.getImei(context));
        if (!TextUtils.isEmpty(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)))
            return CacheKeyUtils.hash(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        return CacheKeyUtils.hash(DeviceIdentifiers.getMacAddress(context));
    }

    /**
     * Any exception, such as a SecurityException when the phone-state permission is missing, gives
     * "". A null or empty id also gives "", and spaces are removed from an id that is found.
     */
    public static String getImei(Context context){
        String str = "";
        try {
            TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            str = telephonyManager.getDeviceId();
            if (str != null && str.length() > 0)
                str = str.replace(" ", "");
            else
                str = "";
        } catch (Exception e) {
            e.printStackTrace();
            str = "";
        }
        return str;
    }

    public static String getMacAddress(Context context) {
        String res = "";
        // a String never equals the Integer 0, so only the SDK level picks the branch
        if (!SystemInfo.getNetworkType(context).equals(0) && Build.VERSION.SDK_INT >= 23) {
        	// Reads the hardware address of the interface named wlan0. If that interface is
        	// missing, has no address, or the lookup throws, res stays "".
        	try {
				NetworkInterface iFace = NetworkInterface.getByName("wlan0");
				if (iFace != null) {
					byte[] bytes = iFace.getHardwareAddress();
					if (bytes != null && bytes.length > 0) {
						StringBuilder buf = new StringBuilder();
						for (byte b : bytes) {
							// %02X on a byte prints two uppercase hex digits and treats a negative
							// byte as unsigned, so -1 becomes "FF" and 10 becomes "0A".
							buf.append(String.format("%02X:", b));
						}
						if (buf.length() > 0) {
							// Drops the colon left after the last byte, so "0A:FF:" becomes
							// "0A:FF".
							buf.deleteCharAt(buf.length() - 1);
						}
						res = buf.toString();
						return res;
					}
				}
			} catch (SocketException e) {
				e.printStackTrace();
			}
        } else {
        	// Below SDK 23 the address is taken from the current Wi-Fi connection info instead.
        	WifiInfo info = ((WifiManager)context.getSystemService(
        			Context.WIFI_SERVICE)).getConnectionInfo();
        	if (info != null) {
				String mac = info.getMacAddress();
				if (mac != null && mac.length() > 0) {
					res = mac;
				}
			}
        }
        return res;
    }

    /**
     * Hashes ANDROID_ID directly, without the IMEI and MAC fallbacks that getUniqueId uses.
     */
    public static String getAndroidId(Context context){
        return CacheKeyUtils.hash(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    public static String getDeviceName() {
        String str = Build.MODEL;
        if ((str == null) || (str.length() <= 0))
            str = "";
        return str;
    }
}
