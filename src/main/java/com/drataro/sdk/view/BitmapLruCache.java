/*
 * Memory cache for Volley's ImageLoader keyed by URL, with both entry sizes and the limit counted
 * in kilobytes.
 */
package com.drataro.sdk.view;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader.ImageCache;

/**
 * Volley ImageLoader 용 메모리 이미지 캐시 (가용 메모리의 1/8, KB 단위)
 */
public class BitmapLruCache extends LruCache<String, Bitmap> implements ImageCache {

	public BitmapLruCache() {
		// For example, a 256 MB heap limit gives 268435456 / 1024 / 8 = 32768 KB, about 32 MB of
		// bitmaps.
		super((int) (Runtime.getRuntime().maxMemory() / 1024 / 8));
	}

	@Override
	protected int sizeOf(String key, Bitmap bitmap) {
		return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
	}

	@Override
	public Bitmap getBitmap(String url) {
		return get(url);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		put(url, bitmap);
	}
}
