package net.prisario.camera.widget;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import net.prisario.effect.FilterSettings;

/**
 * The camera preview. A horizontal swipe across it switches to the next filter (to the left) or
 * the previous one (to the right); vertical drags go on to its touch listener.
 */
public class SwitchGLSurfaceView extends GLSurfaceView {
	public interface OnSwitchFilterListener {
		void onSwitchFilter();
	}

	private OnSwitchFilterListener switchFilterListener;
	private float downX, downY;

	public SwitchGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSwitchFilter(OnSwitchFilterListener listener) {
		switchFilterListener = listener;
	}

	/** Sees the swipe before the touch listener, which claims every event. */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
			downY = event.getY();
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			float dx = event.getX() - downX;
			// The swipe must cross a quarter of the width and move more across than down: over 80
			// px on a 320 px view.
			if (Math.abs(dx) > getWidth() / 4f && Math.abs(dx) > Math.abs(event.getY() - downY)) {
				int count = FilterSettings.FILTER_COUNT;
				// Adding count - 1 steps back without going negative: from 0 a right swipe gives
				// 24, and from 24 a left swipe gives 0.
				FilterSettings.setFilter((FilterSettings.getFilter() + (dx < 0 ? 1 : count - 1)) % count);
				requestRender();
				if (switchFilterListener != null) {
					switchFilterListener.onSwitchFilter();
				}
			}
		}
		// The event is always passed on, so the touch listener also sees swipes.
		return super.dispatchTouchEvent(event);
	}
}
