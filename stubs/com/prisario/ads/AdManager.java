// Stand-in for the ad service: no network and no ads. The exit ad shows nothing and runs its
// Runnable at once, so Back still leaves.
package com.prisario.ads;

import android.content.Context;

public class AdManager {
	private static final AdManager INSTANCE = new AdManager();

	public static AdManager getInstance() {
		return INSTANCE;
	}

	public void loadInterstitial(Context context, int placement, int timeoutMillis) {
	}

	public void showExitAd(Context context, Runnable onClosed) {
		onClosed.run();
	}
}
