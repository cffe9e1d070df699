package net.prisario.effect;

/** Told which preview ratio PreviewRatio.next stepped to. */
public interface RatioCallback {
	/**
	 * PreviewRatio.next calls exactly one of these per step.
	 */
	void onSquare();

	void onRect();

	void onFull();
}
