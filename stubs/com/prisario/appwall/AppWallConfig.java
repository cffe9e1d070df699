// Stand-in for the app-wall service's settings: chained setters, read by nobody here.
package com.prisario.appwall;

public class AppWallConfig {
	public AppWallConfig setTestMode(boolean testMode) {
		return this;
	}

	public AppWallConfig setStyle(int style) {
		return this;
	}

	public AppWallConfig setAutoPopup(boolean autoPopup) {
		return this;
	}
}
