/*
 * Shows an image decoded from raw bytes with ImageDecoder; play starts it only when the decoded
 * drawable is animatable, such as an animated GIF.
 */
package com.db.android.api.gif;

import android.content.Context;
import android.graphics.ImageDecoder;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 显示Gif：解码为Drawable，可动画时播放
 */
public class GifImageView extends ImageView {

	public GifImageView(Context context) {
		super(context);
	}

	public void setBytes(byte[] bytes) {
		try {
			// A decode failure is printed and leaves the current drawable unchanged.
			setImageDrawable(ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(bytes))));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void play() {
		Drawable drawable = getDrawable();
		if (drawable instanceof Animatable) {
			((Animatable) drawable).start();
		}
	}
}
