package net.prisario.render.camera;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

/** Hands a bitmap from one screen to the next under a key, since it is too big for an Intent. */
public class BitmapCache {
	/**
	 * Nothing is ever removed. A put replaces the key's bitmap, and putting null makes get return
	 * null.
	 */
	private static final Map<String, Bitmap> BITMAPS = new HashMap<String, Bitmap>();

	public static synchronized void put(String key, Bitmap bitmap) {
		BITMAPS.put(key, bitmap);
	}

	public static synchronized Bitmap get(String key) {
		return BITMAPS.get(key);
	}
}
