/*
 * Maps a filter index, as FilterSettings numbers them, to the string resource of its name and the
 * drawable of its icon, through two parallel arrays of 25 entries. Lookups index the arrays
 * directly, so an index outside 0..24 throws ArrayIndexOutOfBoundsException; index 2, for
 * instance, gives the mono name and icon.
 */
package net.prisario.camera.filter.data;

import com.camera.huawei.placa.R;

/** The name and the icon of each of the 25 filters, in the order of FilterSettings. */
public class FilterInfo {
	/**
	 * Entry i here, entry i of ICONS and row i of the FILTERS table in FilterSettings must
	 * describe the same filter, so the three change together.
	 */
	private static final int[] NAMES = {
			R.string.filter_original,
			R.string.filter_beauty,
			R.string.filter_mono,
			R.string.filter_sepia,
			R.string.filter_vivid,
			R.string.filter_fade,
			R.string.filter_warm,
			R.string.filter_cool,
			R.string.filter_noir,
			R.string.filter_invert,
			R.string.filter_bright,
			R.string.filter_dark,
			R.string.filter_rose,
			R.string.filter_emerald,
			R.string.filter_ocean,
			R.string.filter_sunset,
			R.string.filter_pastel,
			R.string.filter_punch,
			R.string.filter_soft,
			R.string.filter_violet,
			R.string.filter_lemon,
			R.string.filter_cyan,
			R.string.filter_retro,
			R.string.filter_cold_mono,
			R.string.filter_matte,
	};
	private static final int[] ICONS = {
			R.drawable.icon_filter_original,
			R.drawable.icon_filter_beauty,
			R.drawable.icon_filter_mono,
			R.drawable.icon_filter_sepia,
			R.drawable.icon_filter_vivid,
			R.drawable.icon_filter_fade,
			R.drawable.icon_filter_warm,
			R.drawable.icon_filter_cool,
			R.drawable.icon_filter_noir,
			R.drawable.icon_filter_invert,
			R.drawable.icon_filter_bright,
			R.drawable.icon_filter_dark,
			R.drawable.icon_filter_rose,
			R.drawable.icon_filter_emerald,
			R.drawable.icon_filter_ocean,
			R.drawable.icon_filter_sunset,
			R.drawable.icon_filter_pastel,
			R.drawable.icon_filter_punch,
			R.drawable.icon_filter_soft,
			R.drawable.icon_filter_violet,
			R.drawable.icon_filter_lemon,
			R.drawable.icon_filter_cyan,
			R.drawable.icon_filter_retro,
			R.drawable.icon_filter_cold_mono,
			R.drawable.icon_filter_matte,
	};

	/**
	 * The test checks that the screen's filter label shows this string for the current filter.
	 */
	public static int getNameRes(int filter) {
		return NAMES[filter];
	}

	public static int getIconRes(int filter) {
		return ICONS[filter];
	}
}
