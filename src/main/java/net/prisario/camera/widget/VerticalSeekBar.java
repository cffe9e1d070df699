package net.prisario.camera.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.SeekBar;

/** A SeekBar laid out and drawn upright, with the maximum at the top. */
public class VerticalSeekBar extends SeekBar {
	private final Runnable hideTask = new Runnable() {
		@Override
		public void run() {
			setVisibility(INVISIBLE);
		}
	};

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Swapped so that the bar sizes its track along the view's height.
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		// Measured as a horizontal bar in the swapped specs, then reported turned upright.
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	/** The thumb is placed along the long side, which onSizeChanged hands on. */
	@Override
	public synchronized void setProgress(int progress) {
		super.setProgress(progress);
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// A quarter turn anticlockwise, then a move down by the height, puts the bar's start at
		// the bottom and its end at the top.
		canvas.rotate(-90);
		canvas.translate(-getHeight(), 0);
		super.onDraw(canvas);
	}

	/** Shows the bar now and, when hide is true, hides it again 2 s after the last call. */
	public void refreshVisibility(boolean hide) {
		// Cancels a pending hide, so every call restarts the 2 s.
		removeCallbacks(hideTask);
		setVisibility(VISIBLE);
		if (hide) {
			postDelayed(hideTask, 2000);
		}
	}
}
