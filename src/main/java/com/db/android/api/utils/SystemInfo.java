/*
 * Gathers device details: OS version, brand, model, the CPU model from /proc/cpuinfo, a network
 * type code, and storage sizes taken from StatFs. Total memory loads asynchronously. loadMemInfo
 * starts a thread that runs "cat /proc/meminfo" through ShellCommandTask, and its InfoCallback
 * writes memTotal, so memTotal stays "" until that thread finishes. A path that StatFs can't open
 * becomes a null StatFs, which the size helpers count as 0.
 */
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
    /**
     * Computes available space in GiB using float math, so large volumes can't overflow int
     * arithmetic; a null StatFs gives 0. For example, 2,000,000 free blocks of 4096 bytes give
     * about 7.63.
     */
    private static float availableGb(StatFs statFs) {
        return statFs != null ? statFs.getAvailableBlocks() * 1.0f * (statFs.getBlockSize() / 1073741824.0f) : 0.0F;
    }

    /**
     * Each call starts a new thread that is never joined, and the callback later runs on that
     * thread.
     */
    private static void runCommandAsync(String command, InfoCallback callback, int infoType) {
        new Thread(new ShellCommandTask(command, infoType, callback)).start();
    }

    private static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static void loadMemInfo() {
        runCommandAsync("cat /proc/meminfo", new InfoCallback(), InfoType.memInfo);
    }

    /**
     * Written by the callback on the worker thread; it stays "" until the first load completes.
     */
    public static String memTotal = "";

    private static final String cpuMaxFreqPath = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq";

    private static long getTotalDataBytes() {
        File dataDir = Environment.getDataDirectory();
        StatFs statFs = new StatFs(dataDir.getPath());
        // Block size and block count are held as long before they are multiplied, so 1,000,000
        // blocks of 4096 bytes give 4,096,000,000 without int overflow.
        long blockSize = statFs.getBlockSize();
        long blockCount = statFs.getBlockCount();
        return blockCount * blockSize;
    }

    /**
     * Returns -1 when external storage isn't mounted or StatFs fails.
     */
    private static long getExternalTotalBytes() {
        try {
            if (isExternalStorageMounted()) {
                StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
                long blockSize = statFs.getBlockSize();
                long blockCount = statFs.getBlockCount();
                return blockCount * blockSize;
            }
        } catch (Exception e) {
            return -1L;
        }
        return -1L;
    }

    private static boolean isExternalStorageMounted() {
        // Only the fully mounted state counts; a read-only mount returns false.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Same conversion as availableGb, but over all blocks rather than available ones.
     */
    private static float totalGb(StatFs statFs) {
        return statFs != null ? statFs.getBlockCount() * 1.0f * (statFs.getBlockSize() / 1073741824.0f) : 0.0F;
    }

    private static String formatSize(long bytes) {
        DecimalFormat decimalFormat = new DecimalFormat("#0.00");
        // Picks the unit by size and shows two decimals: 512 gives "512.00B", 1536 gives "1.50KB",
        // and 5,242,880 gives "5.00MB". Anything larger is still shown in MB.
        if (bytes < 1024L)
            return decimalFormat.format(bytes) + "B";
        if (bytes < 1048576L)
            return decimalFormat.format(bytes / 1024.0D) + "KB";
        return decimalFormat.format(bytes / 1048576.0D) + "MB";
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    private static String getDevName() {
        return Build.MODEL;
    }

    public static String getCpuModel() {
        BufferedReader bufferedReader = null;
        FileReader fileReader = null;
        String cpuModel = null;
        try {
            fileReader = new FileReader("/proc/cpuinfo");
            bufferedReader = new BufferedReader(fileReader);
            // Takes the text after the first colon and the whitespace after it on the first line,
            // so "Processor\t: X" gives "X". On a read error cpuModel stays null.
            cpuModel = bufferedReader.readLine().split(":\\s+", 2)[1];
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fileReader != null) {
                try {
                    fileReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bufferedReader != null)
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        return cpuModel;
    }

    private static HashMap<String, String> getVolumeSizes(Context mContext) {
        HashMap<String, String> volumeSizes = new HashMap<String, String>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            StorageManager storageManager = (StorageManager) mContext.getSystemService(Context.STORAGE_SERVICE);
            try {
                // getVolumePaths is called through reflection. If the lookup or the call fails,
                // the map built so far is returned.
                Method getVolumePaths = StorageManager.class.getMethod("getVolumePaths");
                getVolumePaths.setAccessible(true);
                Object volumePaths = getVolumePaths.invoke(storageManager);
                for (int i = 0; i < ((Object[]) volumePaths).length; i++) {
                    String volumePath = ((String[]) volumePaths)[i];
                    // Locale.US keeps "." as the decimal separator, so Float.parseFloat can read
                    // the value back. A path that StatFs can't open is recorded as "0.00".
                    volumeSizes.put(volumePath, String.format(Locale.US, "%.2f", totalGb(createStatFs(volumePath))));
                }
                String dataPath = Environment.getDataDirectory().getAbsolutePath();
                // The data directory is added after the volumes, replacing any entry with the same
                // path.
                volumeSizes.put(dataPath, String.format(Locale.US, "%.2f", totalGb(createStatFs(dataPath))));
                return volumeSizes;
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
                return volumeSizes;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                return volumeSizes;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                return volumeSizes;
            } catch (InvocationTargetException e) {
                e.printStackTrace();
                return volumeSizes;
            }
        }
        // On older SDK levels the map holds the data directory, plus external storage when it is
        // mounted.
        String dataPath = Environment.getDataDirectory().getAbsolutePath();
        volumeSizes.put(dataPath, String.format(Locale.US, "%.2f", totalGb(createStatFs(dataPath))));
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String externalPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            volumeSizes.put(externalPath, String.format(Locale.US, "%.2f", totalGb(createStatFs(externalPath))));
        }
        return volumeSizes;
    }

    public static String getTotalStorage(Context context) {
        float size = 0.0F;
        HashMap<String, String> volumeSizes = getVolumeSizes(context);
        Iterator<Map.Entry<String, String>> iterator = volumeSizes.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            String path = entry.getKey().toLowerCase();
            String value = entry.getValue();
            if (path.indexOf("sdcard") >= 0) {
                size = Float.parseFloat(value);
            } else if (path.indexOf("data") >= 0) {
                size = Float.parseFloat(value);
            }
        }
        // The returned string is the byte counts of the data directory and external storage, added
        // together and passed to formatSize.
        long dataBytes = getTotalDataBytes();
        long externalBytes = getExternalTotalBytes();
        long totalBytes = dataBytes + externalBytes;
        return formatSize(totalBytes);
    }

    public static String getNetworkType(Context context) {
        // Codes: "0" for no active network or a failed lookup, "1" for Wi-Fi, "2" for any other
        // connection type.
        String str = "0";
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null)
                str = networkInfo.getType() == ConnectivityManager.TYPE_WIFI ? "1" : "2";
            else
                str = "0";
        } catch (Exception e) {
            e.printStackTrace();
            str = "0";
        }
        return str;
    }

    /**
     * Any failure while constructing StatFs is swallowed and null is returned, which totalGb and
     * availableGb treat as 0.
     */
    private static StatFs createStatFs(String path) {
        StatFs statFs = null;
        try {
            statFs = new StatFs(path);
        } catch (Exception e) {
        }
        return statFs;
    }
}
