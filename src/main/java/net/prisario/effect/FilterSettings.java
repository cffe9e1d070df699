package net.prisario.effect;

import android.content.Context;

/**
 * The effects state that the camera screen drives, and the one definition of the effects that the
 * preview shader and the picture both read.
 */
public class FilterSettings {
	/**
	 * Must equal the rows of FILTERS and the entries of FilterInfo, since the matrices are built
	 * for exactly this many.
	 */
	public static final int FILTER_COUNT = 25;
	/** Vignette: edges darken from this fraction of the half diagonal on, to DARKNESS at the corner. */
	public static final float VIGNETTE_START = 0.45f, VIGNETTE_DARKNESS = 0.7f;
	/** Lens blur: sharp within SHARP_RADIUS of the half diagonal, fully blurred from BLUR_EDGE on. */
	public static final float SHARP_RADIUS = 0.25f, BLUR_EDGE = 0.6f;
	/** The blur's radius as a fraction of the picture's width, at level 0 (low) and 1 (high). */
	private static final float[] BLUR_RADIUS = { 0.01f, 0.025f };

	/** Each filter: saturation, contrast, brightness (0..255), then red, green and blue gains. */
	private static final float[][] FILTERS = {
			{ 1, 1, 0, 1, 1, 1 }, // original
			{ 0.9f, 0.9f, 18, 1.04f, 1, 0.98f }, // beauty
			{ 0, 1, 0, 1, 1, 1 }, // mono
			{ 0, 1, 0, 1.08f, 0.86f, 0.62f }, // sepia
			{ 1.6f, 1.1f, 0, 1, 1, 1 }, // vivid
			{ 0.7f, 0.75f, 20, 1, 1, 1 }, // fade
			{ 1, 1, 0, 1.12f, 1, 0.85f }, // warm
			{ 1, 1, 0, 0.85f, 1, 1.15f }, // cool
			{ 0, 1.6f, 0, 1, 1, 1 }, // noir
			{ 1, -1, 0, 1, 1, 1 }, // invert
			{ 1, 1, 40, 1, 1, 1 }, // bright
			{ 1, 1, -40, 1, 1, 1 }, // dark
			{ 1, 1, 0, 1.15f, 0.9f, 1 }, // rose
			{ 1, 1, 0, 0.85f, 1.15f, 0.9f }, // emerald
			{ 1.2f, 1, 0, 0.75f, 0.95f, 1.2f }, // ocean
			{ 1.2f, 1, 0, 1.2f, 0.95f, 0.75f }, // sunset
			{ 0.5f, 0.8f, 30, 1, 1, 1 }, // pastel
			{ 1.3f, 1.4f, 0, 1, 1, 1 }, // punch
			{ 1, 0.8f, 0, 1, 1, 1 }, // soft
			{ 1, 1, 0, 1.05f, 0.8f, 1.2f }, // violet
			{ 1, 1, 0, 1.1f, 1.1f, 0.7f }, // lemon
			{ 1, 1, 0, 0.7f, 1.05f, 1.1f }, // cyan
			{ 0.6f, 0.9f, 10, 1.1f, 1, 0.8f }, // retro
			{ 0, 1, 0, 0.9f, 1, 1.15f }, // cold mono
			{ 0.85f, 0.85f, 15, 1, 1, 1 }, // matte
	};
	/** The filters' colour matrices, built once: the preview reads one at every frame. */
	private static final float[][] MATRICES = new float[FILTER_COUNT][];

	static {
		for (int i = 0; i < FILTER_COUNT; i++) {
			// Runs in the static block, so a row missing from FILTERS fails as soon as the class
			// loads.
			MATRICES[i] = colorMatrix(FILTERS[i]);
		}
	}

	/**
	 * Volatile because the GL thread reads these at every frame while the screen writes them.
	 */
	private static volatile int filter;
	private static volatile boolean vignetteOn, lensBlurOn;
	/**
	 * Starts at 1, the high level.
	 */
	private static volatile int blurLevel = 1;

	/** The screen starts from no filter and no effect. */
	public static void init(Context context) {
		applyFilter(context, 0, false, false);
	}

	public static void applyFilter(Context context, int filter, boolean vignette, boolean lensBlur) {
		setFilter(filter);
		setVignetteOn(vignette);
		setLensBlurOn(lensBlur);
	}

	/**
	 * No range check: an index outside 0..24 throws later, in getColorMatrix or FilterInfo.
	 */
	public static void setFilter(int index) {
		filter = index;
	}

	public static int getFilter() {
		return filter;
	}

	public static boolean isVignetteOn() {
		return vignetteOn;
	}

	public static void setVignetteOn(boolean on) {
		vignetteOn = on;
	}

	public static boolean isLensBlurOn() {
		return lensBlurOn;
	}

	public static void setLensBlurOn(boolean on) {
		lensBlurOn = on;
	}

	/** 1 is high, 0 is low. */
	public static void setBlurLevel(int level) {
		// Only 0 and 1 are valid. Any other level throws in getBlurRadius.
		blurLevel = level;
	}

	public static float getBlurRadius() {
		return BLUR_RADIUS[blurLevel];
	}

	/**
	 * The filter's colour transform as a 4x5 colour matrix, row by row, offsets in 0..255. The array
	 * is shared: read it, do not change it.
	 */
	public static float[] getColorMatrix(int index) {
		return MATRICES[index];
	}

	/** The saturation, then the contrast around mid grey and the brightness, then the channel gains. */
	private static float[] colorMatrix(float[] f) {
		float s = f[0], c = f[1];
		// With these weights each saturation row sums to 1, so greys stay grey. At s = 0 every row
		// is 0.213, 0.715, 0.072.
		float[] luma = { 0.213f * (1 - s), 0.715f * (1 - s), 0.072f * (1 - s) };
		float[] m = new float[20];
		for (int row = 0; row < 3; row++) {
			float gain = f[3 + row];
			for (int col = 0; col < 3; col++) {
				m[row * 5 + col] = gain * c * (luma[col] + (row == col ? s : 0));
			}
			// Contrast pivots on 128. Fade, with c = 0.75 and brightness 20, gets 128 * 0.25 + 20
			// = 52 before the gain. Invert, with c = -1, gets 256.
			m[row * 5 + 4] = gain * (128 * (1 - c) + f[2]);
		}
		// Alpha passes through unchanged, and m[19] stays 0.
		m[18] = 1;
		return m;
	}
}
