/*
 * Maps sizes designed for a 1920x1080 landscape screen onto the real display. init must run first,
 * because until then w and h are 0 and every scaled value is 0.
 */
package com.db.android.api.ui.factory;

import android.content.Context;
import android.util.DisplayMetrics;

public class Axis {

	public static final int height = 1080;
	
	public static final int width = 1920;

	public static int w = 0;
	
	public static int h = 0;

	public static void init(Context context)
	{
		// Measures the display once; later calls keep the cached size.
		if ((w != 0) && (h != 0))
			return;
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		w = metrics.widthPixels;
		h = metrics.heightPixels;
		// Keeps the longer side in w, so portrait and landscape give the same values.
		if (h > w)
		{
			w=metrics.heightPixels;
			h=metrics.widthPixels;
		}else{
			w = metrics.widthPixels;
			h = metrics.heightPixels;
		}
		// Heights of exactly 672 and 1008 are replaced with 720 and 1080.
		if (h == 672)
			h = 720;
		else if (h == 1008)
			h = 1080;
	}

	public static int scale(int size)
	{
		// Scales by the shorter screen side using integer division. On 1280x800, scale(300) =
		// 800*300/1080 = 222, while scaleX(300) = 1280*300/1920 = 200.
		return Math.min(w, h) * size / Math.min(width, height);
	}

	public static int scaleX(int px)
	{
		return w * px / width;
	}

	public static int scaleY(int px)
	{
		return h * px / height;
	}
}
