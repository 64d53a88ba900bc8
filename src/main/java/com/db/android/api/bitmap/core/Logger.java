/*
 * Writes debug and error messages to the Android log under one tag, but only while
 * AdConfig.isDebug is true.
 */
package com.db.android.api.bitmap.core;

import android.util.Log;

import com.db.android.api.AdConfig;

public final class Logger
{
  private static String TAG = "AdSdk";

  public static void debug(String message)
  {
    if (AdConfig.isDebug)
      Log.d(TAG, message);
  }

  public static void error(String message)
  {
    if (AdConfig.isDebug)
      Log.e(TAG, message);
  }
}
