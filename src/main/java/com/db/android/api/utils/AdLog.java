package com.db.android.api.utils;

import android.util.Log;

import com.db.android.api.AdConfig;

public final class AdLog
{
  private static String TAG = "AdSdk";

  public static void debug(String message)
  {
    if (AdConfig.isDebugEnabled)
      Log.d(TAG, message);
  }

  public static void error(String message)
  {
    if (AdConfig.isDebugEnabled)
      Log.e(TAG, message);
  }
}
