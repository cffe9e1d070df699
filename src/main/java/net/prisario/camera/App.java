/*
 * Holds the running Application from onCreate on, so static calls can read the screen's pixel
 * width and height.
 */
package net.prisario.camera;

import android.app.Application;

public class App extends Application {
	private static App instance;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static int getScreenWidth() {
		return instance.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight() {
		return instance.getResources().getDisplayMetrics().heightPixels;
	}
}
