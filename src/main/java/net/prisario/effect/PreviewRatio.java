package net.prisario.effect;

/** The preview ratio: 0 full screen, 1 is 4:3, 2 is 1:1. */
public class PreviewRatio {
	public static final int FULL = 0, RECT = 1, SQUARE = 2;
	/**
	 * Static, so it keeps its value across activities in the same process.
	 */
	public static int current = FULL;

	/** Steps full, 4:3, 1:1 and back to full, and tells the callback where it went. */
	public static void next(RatioCallback callback) {
		// From SQUARE the modulo wraps back to FULL.
		current = (current + 1) % 3;
		if (current == RECT) {
			callback.onRect();
		} else if (current == SQUARE) {
			callback.onSquare();
		} else {
			callback.onFull();
		}
	}
}
