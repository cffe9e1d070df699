// Stand-in for the app-wall service: no network and no offers, so the wall is empty and its count
// is "0".
package com.prisario.appwall;

import android.content.Context;

public class AppWallManager {
	public static void init(Context context, AppWallConfig config) {
	}

	public static String getAdCount(Context context) {
		return "0";
	}

	public static void showAppWall(Context context) {
	}
}
