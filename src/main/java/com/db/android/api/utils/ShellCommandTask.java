/*
 * Runs one shell command, waits for it to exit, and then reads its standard output line by line.
 * infoType decides which lines are kept and how they are parsed into a map, and the map is handed
 * to the callback. An IOException or an interruption hands the callback null instead. SystemInfo
 * starts this task on a new thread, so the callback runs on that thread.
 */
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
        Process process = null;
        BufferedReader reader = null;
        String s = null;
        try {
            process = Runtime.getRuntime().exec(command);
            process.waitFor();
            reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "utf-8"));
            HashMap<String, String> memInfo = new HashMap<String, String>();
            while ((s=reader.readLine())!=null)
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
                    // This fixed string stays as the value when the number can't be parsed.
                    String kbValue = "\u03b4\u05aa";
                    String mbStr = memStats[1];
                    try {
                        // kB value converted to MB
                        String memStatsVal=mbStr.toLowerCase(Locale.CHINA);
                        // Lowercases the text, cuts it at the character before the last "kb",
                        // trims it and divides by 1024 using integer division. For example,
                        // "MemTotal:    3809428 kB" yields "3809428" and then 3720.
                        kbValue=String.valueOf(Integer.parseInt(memStatsVal.substring(0,memStatsVal.lastIndexOf("kb")-1).trim())/1024);
                    }catch (NumberFormatException e){

                    }
                    memStats[1] = kbValue;
                    String memStatsType=memStats[0].trim();
                    // Keys are the trimmed labels, such as "MemTotal" and "MemFree".
                    memInfo.put(memStatsType, memStats[1]);
                }
            if (callback != null)
                callback.onResult(memInfo);
        } catch (IOException e) {
            if (callback != null)
                callback.onResult(null);
        } catch (InterruptedException e) {
            if (callback != null)
                callback.onResult(null);
        } finally {
            if (reader != null)
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            // exitValue throws while the process is still running, and only in that case is the
            // process destroyed.
            if (process != null) {
                try {
                    process.exitValue();
                } catch (IllegalThreadStateException e) {
                    process.destroy();
                }
            }
        }
    }

    private String command = null;
    private InfoCallback callback = null;
    private int infoType = 0;
}
