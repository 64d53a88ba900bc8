package com.db.android.api.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;

final class ShellCommandTask implements Runnable {
    ShellCommandTask(String command, int infoType, InfoCallback callback) {
        this.command = command;
        this.infoType = infoType;
        this.callback = callback;
    }

    @Override
    public final void run() {
        Process localProcess = null;
        BufferedReader localBufferedReader = null;
        String s = null;
        try {
            localProcess = Runtime.getRuntime().exec(command);
            localProcess.waitFor();
            localBufferedReader = new BufferedReader(new InputStreamReader(localProcess.getInputStream(), "utf-8"));
            HashMap<String, String> memInfo = new HashMap ();
            while ((s=localBufferedReader.readLine())!=null)
                if (infoType == InfoType.cpuInfo) {
                    if (s.contains("Processor") || s.contains("processor")) {
                        String parts[] = s.split(":");
                        String key = parts[0].trim();
                        String value = parts[1];
                        memInfo.put(key, value);
                    }
                } else if (infoType == InfoType.memInfo && (s.contains("MemTotal") ||
                        s.contains("MemFree"))) {
                    String memStats[] = s.split(":");
                    String kbValue = "\u03b4\u05aa";
                    String mbStr = memStats[1];
                    try {
                        // kB value converted to MB
                        String memStatsVal=mbStr.toLowerCase(Locale.CHINA);
                        kbValue=String.valueOf(Integer.parseInt(memStatsVal.substring(0,memStatsVal.lastIndexOf("kb")-1).trim())/1024);
                    }catch (NumberFormatException e){

                    }
                    memStats[1] = kbValue;
                    String memStatsType=memStats[0].trim();
                    memInfo.put(memStatsType, memStats[1]);
                }
            if (callback != null)
                callback.onResult(memInfo);
        } catch (IOException localIOException) {
            if (callback != null)
                callback.onResult(null);
        } catch (InterruptedException localInterruptedException) {
            if (callback != null)
                callback.onResult(null);
        } finally {
            if (localBufferedReader != null)
                try {
                    localBufferedReader.close();
                } catch (IOException localIOException6) {
                    localIOException6.printStackTrace();
                }
            if (localProcess != null) {
                try {
                    localProcess.exitValue();
                } catch (IllegalThreadStateException localIllegalThreadStateException) {
                    localProcess.destroy();
                }
            }
        }
    }

    private String command = null;
    private InfoCallback callback = null;
    private int infoType = 0;
}
