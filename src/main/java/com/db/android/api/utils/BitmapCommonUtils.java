/*
 * Static helpers for an ad library: they classify media and build cache paths from URL substrings,
 * hash data with a table-driven CRC-64 and with MD5, launch another app from a comma-separated
 * config string, and read process, package and manifest data. The CRC table is filled once when
 * the class loads, and crc64 reads it. launchFromConfig checks isPackageInstalled before it builds
 * any Intent. isHostReachable runs a HostResolver on its own thread and waits at most one second
 * for it. getUmengChannel and getMediaCachePath read shared static fields of AdConfig, and
 * getUmengChannel also writes one of them.
 */
package com.db.android.api.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.db.android.api.AdConfig;
import com.db.android.api.bitmap.core.CacheKeyUtils;
import com.db.android.api.bitmap.core.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 
 * 工具类
 *
 */
public final class BitmapCommonUtils
{
    private final static String TAG = "BitmapCommonUtils";

    /**
     * CRC64 多项式（反射形式）
     */
    private static final long POLYNOMIAL = -7661587058870466123L;

    /**
     * Every bit of the CRC register is set before the first byte is processed; crc64 applies no
     * final XOR, so an empty buffer returns this value, which is -1L.
     */
    private static final long INITIAL_VALUE = 0xffffffffffffffffL;

    /**
     * Holds one precomputed entry per possible byte value, so crc64 does one lookup per input byte
     * instead of eight bit steps.
     */
    private static long[] CRC_TABLE = new long[256];
    
    static
    {
        /* 生成CRC表 */
        for (int nIndex = 0; nIndex < 256; nIndex++)
        {
            // Each index is shifted through eight single-bit steps, low bit first, which matches
            // the reflected polynomial form.
            long key = nIndex;
            for (int i = 0; i < 8; i++)
            {
                if ((key & 0x01) != 0)
                {
                    key = POLYNOMIAL ^ (key >> 1);
                }

                else
                {
                    key = key >> 1;
                }

            }

            // Tables are written only here, during class initialisation, before any caller can
            // reach crc64.
            CRC_TABLE[nIndex] = key;
        }
    }
    
    /**
     * 根据地址判断媒体类型：1 图片，3 gif，2 视频
     */
    public static int classifyMedia(String url)
    {
        // Every branch below overwrites this value; matching is by substring in order jpg, png,
        // gif, so "a.gif?f=png" yields 1 because png is tested before gif.
        int type = 1;
        if(url.contains("jpg")||url.contains("JPG"))
        {
            type = 1;
            Logger.debug("图片" + url);
        }
        else if(url.contains("png")||url.contains("PNG"))
        {
            type = 1;
            Logger.debug("图片" + url);
        }
        else if(url.contains("gif")||url.contains("GIF"))
        {
            type = 3;
            Logger.debug("gif" + url);
        }
        else
        {
            // Any URL without one of the six listed spellings counts as video; mixed case such as
            // "Jpg" also lands here, and a null URL throws.
            type = 2;
            Logger.debug("视频" + url);
        }
        return type;
    }
    
    public static void makeWorldWritable(String filePath)
    {
        // Runs chmod as a separate process and does not wait for it, so the mode change may not
        // have finished when this method returns.
        String[] args = {"chmod", "777", filePath};
        try 
        {
            Runtime.getRuntime().exec(args);
        }
        catch (IOException e) 
        {
            e.printStackTrace();
        }
    }
    
    public static void createDirectory(String strPath)
    {
        try
        {
            File file = new File(strPath);
            if (!file.exists())
            {
                // Creates only the last path segment; if a parent is missing mkdir returns false
                // and the result is not checked.
                file.mkdir();
            }
        }
        catch (Exception e)
        {
        }
    }
    
    public static boolean isHostReachable(final String ip)
    {
        boolean bRet = false;
        try
        {
            long start = System.currentTimeMillis();
            // The lookup runs on its own thread so that the join below can bound the wait even
            // when name resolution blocks.
            HostResolver res = new HostResolver(ip);
            Thread thread = new Thread(res);
            thread.start();
            // Waits at most one second; if the lookup is still running, getAddress returns null,
            // the result is false, and the thread keeps running in the background.
            thread.join(1000);
            InetAddress address = res.getAddress();
            Logger.debug("get ctime host:" + (System.currentTimeMillis() - start));
            if(address != null)
            {
                bRet = true;
            }
        }
        catch (Exception e)
        {
        }
        
       // Returns false on a timeout, on a failed lookup and on any exception, such as an
       // interrupted join.
       return bRet;
    }

    public final static Bitmap drawableToBitmap(Drawable drawable)
    {
        Bitmap bitmap;
        if (drawable != null)
        {
            // Drawables that report no intrinsic size, which is -1 for many shape or color
            // drawables, skip drawing and get a blank 100x100 bitmap.
            if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0)
            {
                bitmap = Bitmap.createBitmap(
                        drawable.getIntrinsicWidth(),
                        drawable.getIntrinsicHeight(),
                        drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                                : Bitmap.Config.RGB_565);
                Canvas canvas = new Canvas(bitmap);
                // Bounds must be set before draw, or the drawable paints into its default empty
                // bounds.
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                drawable.draw(canvas);

            }
            else
            {
                bitmap = Bitmap
                        .createBitmap(
                                100,
                                100,
                                drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                                        : Bitmap.Config.RGB_565);
            }
        }
        else
        {
            // A null drawable still yields a transparent 100x100 bitmap instead of null, so
            // callers need no null check.
            bitmap = Bitmap.createBitmap(
                    100,
                    100,
                    Bitmap.Config.ARGB_8888);
        }

        return bitmap;
    }

    public static boolean isListEmpty(List list)
    {
        return (list == null || list.size() == 0);
    }

    /**
     * Tests whether second begins with every byte of first; an empty first gives true, a shorter
     * second gives false, and null arrays throw.
     */
    public static boolean startsWith(byte[] first, byte[] second)
    {
        boolean bRet = false;
        int nFirst = first.length;
        if (second.length >= nFirst)
        {
            bRet = true;
        }
        else
        {
            return bRet;
        }
        for (int i = 0; i < nFirst; ++i)
        {
            if (first[i] != second[i])
            {
                bRet = false;
                break;
            }
        }
        return bRet;
    }

    public static long currentTimeSeconds()
    {
        return System.currentTimeMillis() / 1000;
    }

    public static int randomNumber()
    {
        // Yields an integer from 0 to 9999 inclusive, since Math.random is below 1.
        return (int) (Math.random() * 10000);
    }
    
    public static byte[] readFileBytes(File file)
    {
        byte[] filebytes = null;
        // The stream is closed by try-with-resources even on a read error; the method returns null
        // when the file is missing or unreadable.
        try (FileInputStream fis = new FileInputStream(file))
        {
            ByteArrayOutputStream tempOutputStream = new ByteArrayOutputStream(1000);
            byte[] b = new byte[1000];
            int length = 0;
            while ((length = fis.read(b)) != -1)
            {
                tempOutputStream.write(b, 0, length);
            }
            tempOutputStream.close();
            filebytes = tempOutputStream.toByteArray();
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return filebytes;
    }
    
    public static String fileMd5(File file) 
    {
        String strRet = "";
        // Reads in 10 KB chunks so large files are never held in memory at once.
        try (FileInputStream fis = new FileInputStream(file))
        {
            // 创建一个提供信息摘要算法的对象，初始化为md5算法对象
            MessageDigest digest = MessageDigest.getInstance("md5");
            byte[] buffer = new byte[10240];
            int len = -1;
            // 读取文件中的数据，并更新到信息摘要对象中
            while ((len = fis.read(buffer)) != -1) 
            {
                digest.update(buffer, 0, len);
            }
            byte[] bs = digest.digest();
            StringBuffer sbuf = new StringBuffer();
            // 将摘要数据转化成16进制的数字
            for (byte b : bs) 
            {
                int temp = b & 0xFF;
                String str = Integer.toHexString(temp);
                // Pads single-digit bytes, so 0x0A becomes "0a" and the result is always 32
                // lowercase hex characters; any failure returns an empty string instead.
                if (str.length() == 1) 
                {
                    sbuf.append("0");
                }
                sbuf.append(str);
            }
            strRet = sbuf.toString();
        }
        catch (Exception e) 
        {
            e.printStackTrace();
        }
        return strRet;
    }
    
    public static File getDiskCacheFile(Context context, String imageUrl)
    {
        String cachePath;
        // Prefers the app's folder on mounted external storage and falls back to internal cache;
        // the file itself is not created.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            String strExternalCache = "/Android/data/" + context.getPackageName() + "/cache/";
            cachePath = new File(
                    Environment.getExternalStorageDirectory().getPath() + strExternalCache).getPath();
        }
        else
        {
            cachePath = context.getCacheDir().getPath();
        }

        // The given string becomes a path segment as is, so any slash in it produces nested
        // directories.
        return new File(cachePath + File.separator + imageUrl);

    }
    
    private static String bytesToHex(byte[] bytes)
    {
        StringBuilder hexString = new StringBuilder();
        for (byte one : bytes) 
        {
            // Masking with 0xFF turns a negative byte such as -1 into 255 before it is formatted
            // as hex.
            String hex = Integer.toHexString(0xFF & one);
            if (hex.length() == 1)
            {
                hexString.append('0').append(hex);
            }
            else 
            {
                hexString.append(hex);
            }
        }
        return hexString.toString();
    }

    public static final long crc64(byte[] buffer)
    {
        long key = INITIAL_VALUE;
        for (final byte b : buffer)
        {
            // The low 8 bits of (byte XOR register) pick the table entry, and the register shifts
            // right by one byte; the & 0xff cancels the sign extension of negative bytes.
            key = CRC_TABLE[(b ^ (int) key) & 0xff] ^ (key >> 8);
        }

        return key;
    }
    
    public static String buildQueryString(Map<String, String> params)
    {
        StringBuilder builder = new StringBuilder();

        // A null or empty map gives an empty string, not null.
        if (params == null || params.isEmpty())
        {
            return builder.toString();
        }

        for (String key : params.keySet())
        {
            try
            {
                // Only values are percent-encoded, so {q="a b"} gives "q=a+b"; keys are appended
                // raw, and pairs follow the map's iteration order.
                builder.append(key).append("=").append(URLEncoder.encode(params.get(key), "UTF-8"))
                        .append("&");
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
        }
        if (builder.length() > 0)
        {
            // Drops the trailing "&" left by the last pair.
            builder.deleteCharAt(builder.length() - 1);
        }

        return builder.toString();
    }
    
    public static boolean launchFromConfig(Context context,String config)
    {
        boolean bLaunch = true;
        // Nothing launches unless the config names a packageName that is installed, so a config
        // with only class or actionName returns false.
        bLaunch = isPackageInstalled(context,config);
        if(bLaunch)
        {
            // Entries are "key:value" pairs split on commas, so no value can contain a comma.
            String str[] = config.split(",");
            String packageName = "";
            String action = "";
            String className = "";
            Intent intent = new Intent();
            String h5Name="";
            String h5Suffix="";
            String h5Url="";
            String h5Prefix="";

            for (int i = 0; i < str.length; i++) 
            {
                // Any entry containing "params" anywhere is read as extras, in the form
                // "params:k1:v1;k2:v2".
                if(str[i].contains("params"))
                {
                    String[] strNum = str[i].split(":");
                    if(strNum.length ==1)
                    {
                        continue;
                    }
                    else
                    {
                        String[] params = str[i].split(";");
                        for(int j=0;j<params.length;j++)
                        {
                            String keyPrefix="";
                            String valuePrefix="";
                            // For "params:k1:v1" the split gives three parts, so the else branch
                            // strips "params:" and takes k1 as key and v1 as value; "k2:v2" has
                            // two parts and maps directly.
                            strNum = params[j].split(":");
                            if(strNum.length == 2)
                            {
                                keyPrefix = params[j].split(":")[0].trim();
                                valuePrefix = params[j].split(":")[1].trim();
                            }
                            else
                            {
                                String sb = params[j].replace("params:","").trim();
                                keyPrefix = sb.split(":")[0].trim();
                                // Splitting on "key:" keeps any further colons in the value;
                                // "params:u:a:b" gives key u and value "a:b".
                                String[] keyValue = sb.split(keyPrefix+":");
                                valuePrefix = keyValue.length > 1 ? keyValue[1].trim() : "";
                            }
                            if(!TextUtils.isEmpty(keyPrefix))
                            {
                                intent.putExtra(keyPrefix, valuePrefix);
                            }
                        }
                    }
                }
                else
                {
                    // For these keys only the text between the first and second colon is kept, so
                    // "h5Url:x:y" stores just "x".
                    String[] strNum = str[i].split(":");
                    if(strNum.length ==1)
                    {
                        continue;
                    }
                    else if(strNum[0].equals("h5Prefix"))
                    {
                        h5Prefix = strNum[1].trim();
                    }
                    else if(strNum[0].equals("h5Url"))
                    {
                        h5Url = strNum[1].trim();
                    }
                    else if(strNum[0].equals("h5Suffix"))
                    {
                        h5Suffix = strNum[1].trim();
                    }
                    else if (strNum[0].equals("h5Name")) 
                    {
                        h5Name = strNum[1].trim();
                    }
                    else if (strNum[0].equals("packageName")) 
                    {
                        packageName = strNum[1];
                    }
                    else if (strNum[0].equals("actionName")) 
                    {
                        action = strNum[1];
                    }

                    else if (strNum[0].equals("class")) 
                    {
                        className = strNum[1];
                    }
                }
            }
            if(!TextUtils.isEmpty(h5Name))
            {
                // The extra is named by h5Name and holds the three h5 parts joined in order
                // prefix, URL, suffix.
                intent.putExtra(h5Name, (h5Prefix+h5Url+h5Suffix).trim());
            }
            if(!TextUtils.isEmpty(packageName))
            {
                intent.setPackage(packageName);
            }
            
            if(!TextUtils.isEmpty(className))
            {
                // An explicit class takes priority, and actionName is then ignored.
                intent.setClassName(TextUtils.isEmpty(packageName) ? context.getPackageName() : packageName, className);
            }
            else
            {
                if(!TextUtils.isEmpty(action))
                {
                    intent.setAction(action);  
                }
            }
            // A new task is needed because the context may not be an Activity; errors from
            // startActivity reach the caller.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        
        return bLaunch;
    }
    
    public static boolean isPackageInstalled(Context context,String config)
    {
        boolean bInstall = false;
        // Uses the same comma and colon format as launchFromConfig; when packageName appears more
        // than once, the last one wins.
        String[] str = config.split(",");
        String packageName = "";
        Intent intent = new Intent();
        for (int i = 0; i < str.length; i++) 
        {
            
            String[] strNum = str[i].split(":");
            if(strNum.length ==1)
            {
                continue;
            }
            else if (strNum[0].equals("packageName")) 
            {
                packageName = strNum[1];
            }
        }
        
        if(!TextUtils.isEmpty(packageName))
        {
            // Matches exact package names against the full installed list; no packageName entry
            // means false.
            List<PackageInfo> packageInfos = context.getPackageManager().getInstalledPackages(0);  
            List<String> installedPackageNames = new ArrayList<String>();  
            if (packageInfos != null)
            {  
                for (int i = 0; i < packageInfos.size(); i++)
                {  
                    installedPackageNames.add(packageInfos.get(i).packageName);  
                }  
            }
            
            if(installedPackageNames.contains(packageName))
            {
                bInstall = true;
            }
        }
        
        return bInstall;
    }
    
    private static byte[] getBytes(String param)
    {
        byte[] base = new byte[param.length() * 2];
        char[] chars = param.toCharArray();
        int index = 0;
        for (char c : chars)
        {
            // Writes each char low byte first, with no byte-order mark, so "A" becomes {0x41,
            // 0x00}.
            base[index++] = (byte) c;
            base[index++] = (byte) (c >> 8);
        }
        return base;
    }
    
    private static File getExternalCacheDir(Context context)
    {
        String strCache = "/Android/data/" + context.getPackageName() + "/cache/";
        // Builds the same external cache path as getDiskCacheFile without checking that storage is
        // mounted.
        return new File(Environment.getExternalStorageDirectory().getPath() + strCache);
    }
    
    /**
     * 计算图片占用的内存
     */
    public static int byteCount(Bitmap bitmap)
    {
        // A 100-pixel-wide ARGB_8888 bitmap has 400 row bytes, so a height of 100 gives 40000.
        return bitmap.getRowBytes() * bitmap.getHeight(); 
    }
    
    public static String getUmengChannel(Context context)
    {
        // The value is read from manifest meta-data once and cached in the shared AdConfig field;
        // if the key is absent, getString gives null and the lookup repeats on the next call.
        if(TextUtils.isEmpty(AdConfig.channel))
        {
            try
            {
                PackageManager manager = context.getPackageManager();
                if(manager != null)
                {
                    ApplicationInfo applicationInfo = manager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                    if(applicationInfo != null)
                    {
                        if(applicationInfo.metaData != null)
                        {
                            AdConfig.channel = applicationInfo.metaData.getString("UMENG_CHANNEL");
                        }
                    }
                }
            }
            catch (PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
            }
        }
        Logger.debug("channel:"+AdConfig.channel);

        return AdConfig.channel;
    }
    
    public static boolean isMainProcess(Context context)
    {
        int myPid = android.os.Process.myPid();
        
        ActivityManager actvityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        
        List<ActivityManager.RunningAppProcessInfo> procInfos = actvityManager.getRunningAppProcesses();
        
        if (procInfos != null)
        {
            for (ActivityManager.RunningAppProcessInfo appProcess : procInfos)
            {
                // The entry for this pid is the main process only when its name equals the package
                // name; for a secondary process such as "pkg:remote", the loop ends and the method
                // returns false.
                if (appProcess.pid == myPid)
                {
                    if (appProcess.processName.equals(context.getPackageName()))
                    {
                        Logger.debug("process right");
                        return true;
                    }
                }
            }
            Logger.debug("process is not equals packagename");
            return false;
            
        }
        // When the system gives no process list, the process is treated as the main one.
        return true;
    }

    public static byte[] toUtf16Bytes(String strContent)
    {
        
        byte[] base = new byte[strContent.length() * 2];
        char[] chars = strContent.toCharArray();
        int index = 0;
        for (char c : chars)
        {
            base[index++] = (byte) c;
            base[index++] = (byte) (c >> 8);
        }
        return base;
    }
    
    public static String urlEncode(String param)
    {
        // Leaves the listed characters unescaped so separators and existing escapes survive; "a b"
        // becomes "a%20b" while "%20" stays as is.
        return  Uri.encode(param, "@#&=*+-_.,:!?()/~'%");
    }
    
    public static String getMediaCachePath(String url)
    {
        // Substrings are tested in order mp4, flv, avi for the video directory, then jpg, gif, png
        // for the image directory; matching is case-sensitive.
        String strPath = "";
        if (url.contains("mp4"))
        {
            strPath = AdConfig.videoCachePath + "/" + CacheKeyUtils.toKey(url)
                    + ".mp4";
        }
        
        else if (url.contains("flv"))
        {
            strPath = AdConfig.videoCachePath + "/" + CacheKeyUtils.toKey(url)
                    + ".flv";
        }
        
        else if (url.contains("avi"))
        {
            strPath = AdConfig.videoCachePath + "/" + CacheKeyUtils.toKey(url)
                    + ".avi";
        }
        
        else if (url.contains("jpg"))
        {
            strPath = AdConfig.imageCachePath + "/" + CacheKeyUtils.toKey(url)
                    + ".jpg";
        }
        
        else if (url.contains("gif"))
        {
            strPath = AdConfig.imageCachePath + "/" + CacheKeyUtils.toKey(url)
                    + ".gif";
        }
        
        else if (url.contains("png"))
        {
            strPath = AdConfig.imageCachePath + "/" + CacheKeyUtils.toKey(url)
                    + ".png";
        }
        
        else
        {
            // Unmatched URLs go to the image directory with no extension.
            strPath = AdConfig.imageCachePath + "/" + CacheKeyUtils.toKey(url);
        }
        File file = new File(strPath);
        if(!file.exists())
        {
            try
            {
                // Creates an empty placeholder file; if the directory is missing, createNewFile
                // throws, the error is printed and the path is still returned.
                file.createNewFile();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        Logger.debug("path:" + strPath);
        return strPath;
    }
}
