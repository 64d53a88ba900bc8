package com.db.android.api.callback;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * 图片下载回调
 * 
 */
public class ImageLoadCallback {

	/**
	 * 加载图片成功
	 * 
	 * @param imageUrl
	 * @param view
	 * @param loadedImage
	 */
	public void onImageSuccess(String imageUrl, ImageView view, Bitmap loadedImage) {
	}

	/**
	 * 加载图片失败.
	 * 
	 * @param code
	 * @param failReason
	 */
	public void onFail(int code,String failReason) {
		
	}
	
}
