/*
 * Loads pictures through three layers: a memory map keyed by url, a disk file named by
 * CacheKeyUtils.toKey(url), then the network through BitmapDataLoader. Every load runs on one
 * single-thread executor, so display and preload jobs run one at a time in the order they were
 * queued. display posts its outcome to the main looper, where the view is set and the callback
 * fires. preload only fills the disk cache.
 */
package com.db.android.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.db.android.api.bitmap.core.CacheKeyUtils;
import com.db.android.api.bitmap.download.BitmapDataLoader;
import com.db.android.api.callback.ImageLoadCallback;
import com.db.android.api.entity.InfoEntity;
import com.db.android.api.utils.BitmapCommonUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 图片加载：内存缓存、磁盘缓存、网络下载，结果在主线程显示
 */
public final class ImageLoader {

	private static ImageLoader instance;

	private Context mContext;

	private Handler mHandler = new Handler(Looper.getMainLooper());

	private ExecutorService executor = Executors.newSingleThreadExecutor();

	private BitmapDataLoader loader = new BitmapDataLoader();

	/**
	 * Synchronized because clearCache can run on a thread other than the executor's; entries stay
	 * until clearCache.
	 */
	private Map<String, Bitmap> memoryCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());

	private ImageLoader(Context context) {
		mContext = context;
	}

	public static synchronized ImageLoader getInstance(Context context) {
		if (instance == null) {
			instance = new ImageLoader(context.getApplicationContext());
		}
		return instance;
	}

	public void display(final ImageView view, final String url, final ImageLoadCallback callback) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = memoryCache.get(url);
				if (bitmap == null) {
					byte[] data = loadBytes(url);
					if (data != null) {
						bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
					}
					if (bitmap != null) {
						memoryCache.put(url, bitmap);
					}
				}
				final Bitmap loaded = bitmap;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (loaded == null) {
							// Reached both when no bytes came back and when the bytes don't decode
							// to a bitmap.
							callback.onFail(10001, "image load failed:" + url);
						} else {
							view.setImageBitmap(loaded);
							callback.onImageSuccess(url, view, loaded);
						}
					}
				});
			}
		});
	}

	// 把广告的图片写入磁盘缓存
	public void preload(Context context, String adId) {
		// The lookup runs on the caller's thread; only the downloads are queued.
		InfoEntity info = AdDatabase.getInstance(context).getAd(adId);
		if (info == null) {
			return;
		}
		final List<String> urls = InfoEntity.parJSONArray(info.getAdMediaUrls());
		if (BitmapCommonUtils.isListEmpty(urls)) {
			return;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				for (String url : urls) {
					loadBytes(url);
				}
			}
		});
	}

	public void clearCache() {
		memoryCache.clear();
	}

	private byte[] loadBytes(String url) {
		File file = BitmapCommonUtils.getDiskCacheFile(mContext, CacheKeyUtils.toKey(url));
		// A missing file has length 0, so it counts as a miss, just like an empty one.
		if (file.length() > 0) {
			return BitmapCommonUtils.readFileBytes(file);
		}
		byte[] data = loader.loadBytes(url, null);
		if (data != null) {
			file.getParentFile().mkdirs();
			try (FileOutputStream fos = new FileOutputStream(file)) {
				fos.write(data);
			} catch (IOException e) {
				e.printStackTrace();
				// Removes a partly written file, which the length check would otherwise take as
				// cached; the downloaded bytes are still returned.
				file.delete();
			}
		}
		return data;
	}
}
