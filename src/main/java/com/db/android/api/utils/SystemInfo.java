package com.db.android.api.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public final class SystemInfo {
    private static float availableGb(StatFs statFs) {
        return statFs != null ? statFs.getAvailableBlocks() * 1.0f * (statFs.getBlockSize() / 1073741824.0f) : 0.0F;
    }

    private static void runCommandAsync(String command, InfoCallback callback, int infoType) {
        new Thread(new ShellCommandTask(command, infoType, callback)).start();
    }

    private static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static void loadMemInfo() {
        runCommandAsync("cat /proc/meminfo", new InfoCallback(), InfoType.memInfo);
    }

    public static String memTotal = "";

    private static final String cpuMaxFreqPath = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq";

    private static long getTotalDataBytes() {
        File localFile = Environment.getDataDirectory();
        StatFs localStatFs = new StatFs(localFile.getPath());
        long blockSize = localStatFs.getBlockSize();
        long blockCount = localStatFs.getBlockCount();
        return blockCount * blockSize;
    }

    private static long getExternalTotalBytes() {
        try {
            if (isExternalStorageMounted()) {
                StatFs localStatFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
                long blockSize = localStatFs.getBlockSize();
                long blockCount = localStatFs.getBlockCount();
                return blockCount * blockSize;
            }
        } catch (Exception localException) {
            return -1L;
        }
        return -1L;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals("mounted");
    }

    private static float totalGb(StatFs statFs) {
        return statFs != null ? statFs.getBlockCount() * 1.0f * (statFs.getBlockSize() / 1073741824.0f) : 0.0F;
    }

    private static String formatSize(long bytes) {
        DecimalFormat localDecimalFormat = new DecimalFormat("#0.00");
        if (bytes < 1024L)
            return localDecimalFormat.format(bytes) + "B";
        if (bytes < 1048576L)
            return localDecimalFormat.format(bytes / 1024.0D) + "KB";
        return localDecimalFormat.format(bytes / 1048576.0D) + "MB";
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    private static String getDevName() {
        return Build.MODEL;
    }

    public static String getCpuModel() {
        BufferedReader localBufferedReader = null;
        FileReader localFileReader = null;
        String cpuModel = null;
        try {
            localFileReader = new FileReader("/proc/cpuinfo");
            localBufferedReader = new BufferedReader(localFileReader);
            cpuModel = localBufferedReader.readLine().split(":\\s+", 2)[1];
        } catch (FileNotFoundException localFileNotFoundException) {
            localFileNotFoundException.printStackTrace();
        } catch (IOException localIOException) {
            localIOException.printStackTrace();
        } finally {
            if (localFileReader != null) {
                try {
                    localFileReader.close();
                } catch (IOException localIOException4) {
                    localIOException4.printStackTrace();
                }
            }
            if (localBufferedReader != null)
                try {
                    localBufferedReader.close();
                } catch (IOException localIOException5) {
                    localIOException5.printStackTrace();
                }
        }
        return cpuModel;
    }

    private static HashMap<String, String> getVolumeSizes(Context mContext) {
        HashMap localHashMap = new HashMap();
        if (Build.VERSION.SDK_INT >= 9) {
            StorageManager localStorageManager = (StorageManager) mContext.getSystemService("storage");
            try {
                Method localMethod = StorageManager.class.getMethod("getVolumePaths", new Class[0]);
                localMethod.setAccessible(true);
                Object volumePaths = localMethod.invoke(localStorageManager, new Object[0]);
                for (int i = 0; i < ((Object[]) volumePaths).length; i++) {
                    String volumePath = ((String[]) volumePaths)[i];
                    localHashMap.put(volumePath, String.format(Locale.US, "%.2f", new Object[]{Float.valueOf(totalGb(createStatFs(volumePath)))}));
                }
                String dataPath = Environment.getDataDirectory().getAbsolutePath();
                localHashMap.put(dataPath, String.format(Locale.US, "%.2f", new Object[]{Float.valueOf(totalGb(createStatFs(dataPath)))}));
                return localHashMap;
            } catch (NoSuchMethodException localNoSuchMethodException) {
                localNoSuchMethodException.printStackTrace();
                return localHashMap;
            } catch (IllegalArgumentException localIllegalArgumentException) {
                localIllegalArgumentException.printStackTrace();
                return localHashMap;
            } catch (IllegalAccessException localIllegalAccessException) {
                localIllegalAccessException.printStackTrace();
                return localHashMap;
            } catch (InvocationTargetException localInvocationTargetException) {
                localInvocationTargetException.printStackTrace();
                return localHashMap;
            }
        }
        String dataPath = Environment.getDataDirectory().getAbsolutePath();
        localHashMap.put(dataPath, String.format(Locale.US, "%.2f", new Object[]{Float.valueOf(totalGb(createStatFs(dataPath)))}));
        if (Environment.getExternalStorageState().equals("mounted")) {
            String externalPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            localHashMap.put(externalPath, String.format(Locale.US, "%.2f", new Object[]{Float.valueOf(totalGb(createStatFs(externalPath)))}));
        }
        return localHashMap;
    }

    public static String getTotalStorage(Context context) {
        float size = 0.0F;
        HashMap localHashMap = getVolumeSizes(context);
        Iterator localIterator = localHashMap.entrySet().iterator();
        while (localIterator.hasNext()) {
            Map.Entry localEntry = (Map.Entry) localIterator.next();
            String path = ((String) localEntry.getKey()).toLowerCase();
            String value = (String) localEntry.getValue();
            if (path.indexOf("sdcard") >= 0) {
                size = Float.parseFloat(value);
            } else if (path.indexOf("data") >= 0) {
                size = Float.parseFloat(value);
            }
        }
        File localFile = Environment.getDataDirectory();
        StatFs localStatFs = new StatFs(localFile.getPath());
        long blockSize = localStatFs.getBlockSize();
        long blockCount = localStatFs.getBlockCount();
        long dataBytes = blockCount * blockSize;
        long externalBytes = getExternalTotalBytes();
        long totalBytes = dataBytes + externalBytes;
        String total = String.valueOf(formatSize(totalBytes));
        String.valueOf(formatSize(dataBytes));
        return total;
    }

    public static String getNetworkType(Context context) {
        String str = "0";
        try {
            ConnectivityManager localConnectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
            NetworkInfo localNetworkInfo = localConnectivityManager.getActiveNetworkInfo();
            if (localNetworkInfo != null)
                str = localNetworkInfo.getType() == 1 ? "1" : "2";
            else
                str = "0";
        } catch (Exception localException) {
            localException.printStackTrace();
            str = "0";
        }
        return str;
    }

    private static StatFs createStatFs(String path) {
        StatFs localStatFs = null;
        try {
            localStatFs = new StatFs(path);
        } catch (Exception localException) {
        }
        return localStatFs;
    }
}
