/*
 * Integer codes that tell ShellCommandTask how to parse a command's output.
 */
package com.db.android.api.utils;

public final class InfoType {
    public static final int cpuInfo = 1;

    public static final int memInfo = 2;

    /**
     * Returns a copy, so callers cannot change the shared array.
     */
    public static int[] getValues() {
        return values.clone();
    }

    private static final int[] values =new int[] { cpuInfo, memInfo};
}
