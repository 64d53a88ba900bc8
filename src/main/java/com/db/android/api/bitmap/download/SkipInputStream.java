/*
 * Input stream wrapper whose skip keeps going until the requested count is skipped or the stream
 * ends, instead of stopping at the first short skip.
 */
package com.db.android.api.bitmap.download;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 重写 skip，直到跳过指定的字节数或到达流末尾为止
 * 
 */
public final class SkipInputStream extends FilterInputStream {

	private BitmapDataLoader downloader;

	public SkipInputStream(BitmapDataLoader downloader, InputStream in) {
		super(in);
	}

	@Override
	public final long skip(long byteCount) throws IOException {
		long skipped = 0;
		while (skipped < byteCount) {
			long skip = in.skip(byteCount - skipped);
			// A zero skip need not mean end of stream, so one byte is read to tell the two apart:
			// -1 ends the loop, anything else counts as one skipped byte.
			if (skip == 0) {
				if (read() < 0) {
					break; // EOF
				}
				skip = 1;// one byte read so as to skip it
			}
			skipped += skip;
		}
		return skipped;
	}
}
