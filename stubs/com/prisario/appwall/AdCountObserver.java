// Stand-in for the app-wall service's count observer: the wall has no offers, so the count never
// changes and the listener is never called.
package com.prisario.appwall;

import android.content.Context;

public class AdCountObserver {
	public AdCountObserver(OnCountChangedListener listener) {
	}

	public void register(Context context) {
	}

	public void unregister(Context context) {
	}

	public interface OnCountChangedListener {
		void onCountChanged(String num);
	}
}
