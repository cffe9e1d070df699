/*
 * Runs a filtered camera screen. It builds a CameraController on the GL surface and routes the
 * buttons through one onClick switch. Touches on the preview become exposure steps and close open
 * panels. Filter, vignette and lens-blur choices are written into the static FilterSettings and
 * then pushed to the preview with updateFilter, so FilterSettings is the state this activity
 * shares with the renderer. A shutter tap either shoots at once or starts a countdown that ticks
 * once a second on a Handler. The photo goes to ShowImgActivity through BitmapCache and a file
 * path extra. Lifecycle methods stop and restart the preview, reset the countdown and exposure,
 * and on destroy put the static filter and ratio state back to defaults.
 */
package net.prisario.camera.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.camera.huawei.placa.R;
import com.prisario.ads.AdManager;
import com.prisario.appwall.AdCountObserver;
import com.prisario.appwall.AppWallConfig;
import com.prisario.appwall.AppWallManager;
import com.stats.agent.StatsAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.prisario.camera.App;
import net.prisario.camera.filter.data.FilterInfo;
import net.prisario.camera.widget.SwitchGLSurfaceView;
import net.prisario.camera.widget.VerticalSeekBar;
import net.prisario.effect.FilterSettings;
import net.prisario.effect.PreviewRatio;
import net.prisario.effect.RatioCallback;
import net.prisario.render.camera.BitmapCache;
import net.prisario.render.camera.CameraController;
import net.prisario.render.camera.CameraIds;
import net.prisario.render.storage.FileHelper;

public class CameraActivity extends AppCompatActivity implements View.OnClickListener {
	/**
	 * rectOffset is the screen height left over by a square preview, and fullOffset is the height
	 * left over by a 4:3 preview. With 1080x1920 pixels, rectOffset is 1920-1080=840. fullOffset
	 * is 1920-(1080/3)*4=1920-1440=480, with the division done first in integers.
	 */
	private int screenWidth, screenHeight, rectOffset, fullOffset;
	private VerticalSeekBar exposureSeekBar;
	/**
	 * Exposure range reported by the current camera. The seek bar maps it onto 0..max-min, so
	 * progress p means exposure p-|min|.
	 */
	private int maxExposure, minExposure;
	/**
	 * Set to |min| on camera start and switch, to (max-min)/2 on resume, and to progress-|min|
	 * while dragging. Copied into the static lastProgress in onStop.
	 */
	private int currentExposure;
	/**
	 * Grows by one on every timer tap and is read modulo 4 to cycle the delay through 0, 2, 5 and
	 * 10 seconds.
	 */
	private int delayIndex;
	private TabLayout filterTabLayout;
	private View bottomCover, topCover;
	private TextView countdownText;
	private ProgressBar shutterProgress;
	/**
	 * Time of the last accepted shot in milliseconds. isShutterBusy compares against it to reject
	 * shots less than 2000 ms apart.
	 */
	private long lastShutterTime;
	private boolean timerEnabled;
	/**
	 * countdownRemaining is decremented by countdownTask as it ticks. countdownTotal keeps the
	 * chosen delay so the counter can be refilled after a shot or in onStop.
	 */
	private int countdownRemaining, countdownTotal;
	private Handler countdownHandler;
	private boolean countingDown;
	private boolean isFrontCamera, vignetteOn, lensBlurOn;
	private SharedPreferences prefs;
	/**
	 * -1 means the id has not been read from CameraIds yet. The first switch fills it in and later
	 * switches reuse it.
	 */
	private int rearCameraId = -1, frontCameraId = -1;
	/**
	 * Changed only when a panel animation ends or is cancelled. During the 100 ms slide it still
	 * holds the old state.
	 */
	private boolean filterPanelVisible;
	/**
	 * Measured after layout in initCamera. It adds to the filter panel's slide distance so the
	 * panel clears the bottom bar.
	 */
	private int bottomBarHeight;

	private OrientationListener orientationListener;
	private SensorManager sensorManager;
	private Sensor orientationSensor;
	private CameraController cameraController;
	/**
	 * Raw screen coordinates of the touch anchor. The anchor moves only when a drag produces an
	 * exposure step.
	 */
	float lastTouchX = 0, lastTouchY = 0;

	private TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {

		@Override
		public void onTabSelected(TabLayout.Tab tab) {
			// Passing false updates the filter without the name hint. selectFilter also calls
			// select() on this tab, which only fires the empty onTabReselected, so the call does
			// not recurse.
			selectFilter(tab.getPosition(), false);
		}

		@Override
		public void onTabUnselected(TabLayout.Tab tab) {

		}

		@Override
		public void onTabReselected(TabLayout.Tab tab) {

		}
	};
	private RelativeLayout bottomLayout;
	/**
	 * Each tick shows the current number, decrements it and reposts itself one second later. With
	 * a 2-second delay it shows 2, then 1, and about two seconds after the start it takes the
	 * picture.
	 */
	private Runnable countdownTask = new Runnable() {
		@Override
		public void run() {
			if (countdownRemaining > 0) {
				countingDown = true;
				countdownText.setText(String.valueOf(countdownRemaining));
				countdownRemaining--;
				countdownHandler.postDelayed(countdownTask, 1000);
			} else {
				countdownText.setVisibility(View.GONE);
				// Refilled before shooting so the next shutter tap starts the same countdown
				// again.
				countdownRemaining = countdownTotal;
				takePicture();
				countingDown = false;
			}
		}
	};

	/**
	 * Shared by tab taps and the random button. Only the random button asks for the name hint. The
	 * tab is selected before FilterSettings changes, so the tab strip and the preview stay in
	 * step.
	 */
	private void selectFilter(int index, boolean showNameAnimation) {
		if (showNameAnimation) {
			// Cancels any pending hide so the new name stays up for the full 2000 ms.
			hintHandler.removeCallbacks(hideHintTask);
			String name = getString(FilterInfo.getNameRes(index));
			filterNameText.setVisibility(View.VISIBLE);
			filterNameText.setText(name);
			hintHandler.postDelayed(hideHintTask, 2000);
		}
		// getTabAt returns null for an index outside the tab list, so an index that is out of
		// range leaves the tabs alone.
		if (filterTabLayout.getTabAt(index) != null) {
			filterTabLayout.getTabAt(index).select();
		}
		// The renderer learns about the change only through updateFilter, which must follow the
		// FilterSettings write.
		if (cameraController != null) {
			FilterSettings.setFilter(index);
			cameraController.updateFilter();
		}
	}

	/**
	 * Set in onCreate before initCamera runs, because initCamera picks the tab layout from it.
	 */
	private boolean isSmallScreen = false;

	/**
	 * Shoots through the controller, then opens ShowImgActivity with the saved file's path once
	 * the callback delivers the bitmap.
	 */
	private void takePicture() {
		// isShutterBusy also stamps lastShutterTime when it lets a shot through, so a second call
		// within 2000 ms is dropped.
		if (cameraController != null && !isShutterBusy()) {
			lastShutterTime = System.currentTimeMillis();
			Log.e("!", "点击 开始计时:" + lastShutterTime);
			File file = FileHelper.createPictureFile();
			// Stays null if FileHelper could not create a file, and that null is passed to the
			// controller and to the intent extra as it is.
			String filePath = null;
			if (file != null) {
				filePath = file.getAbsolutePath();
			}
			final String finalPath = filePath;
			cameraController.setOutputPath(filePath);
			cameraController.takePicture(new CameraController.PictureCallback() {
				@Override
				public void onPictureTaken(Bitmap bitmap) {
					// The bitmap is handed over through the "bitmap" cache key, so only the path
					// string goes into the Intent.
					BitmapCache.put("bitmap", bitmap);
					Intent intent = new Intent(CameraActivity.this, ShowImgActivity.class);
					intent.putExtra("filePath", finalPath);
					startActivity(intent);
					overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);

					// Clears the busy indicator that the shutter tap showed for an immediate shot.
					shutterProgress.setVisibility(View.GONE);
				}
			}, isFrontCamera);
		}
	}

	private LinearLayout lensBlurLayout;
	private TextView highBlurText;
	private TextView lowBlurText;

	/**
	 * Creates the controller and starts the preview before reading the exposure range, since the
	 * range comes from the open camera. Then it finds every view and attaches the listeners.
	 */
	private void initCamera() {
		final SwitchGLSurfaceView surfaceView = findViewById(R.id.glsurfaceview_camera);
		screenWidth = App.getScreenWidth();
		screenHeight = App.getScreenHeight();
		// Example: with 720x1280 pixels, rectOffset is 560 and fullOffset is 1280-960=320.
		rectOffset = screenHeight - screenWidth;
		fullOffset = screenHeight - screenWidth / 3 * 4;
		cameraController = new CameraController(this, surfaceView, screenWidth, screenHeight, rectOffset, fullOffset, prefs);
		cameraController.updateFilter();
		cameraController.startPreview();
		maxExposure = cameraController.getMaxExposure();
		minExposure = cameraController.getMinExposure();
		// |min| is the progress value that maps to exposure 0, the middle of a symmetric range.
		currentExposure = Math.abs(minExposure);

		// A swipe on the surface switches the filter inside the view. Here it only closes the
		// filter panel and exposure bar, and restarts the lens-blur fade timer.
		surfaceView.setSwitchFilter(new SwitchGLSurfaceView.OnSwitchFilterListener() {
			@Override
			public void onSwitchFilter() {
				hideFilterPanel();
				hideExposureBar();
				// 滑动的时候 要重新计时！
				if (FilterSettings.isLensBlurOn()) {
					restartLensBlurHide();
				}
			}
		});

		// Always returns true, so this listener consumes every touch on the preview. Vertical
		// drags step the exposure one unit at a time.
		surfaceView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int currentProgress;
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					hideFilterPanel();
					hideExposureBar();
					// 触摸 的时候 要重新计时！
					if (FilterSettings.isLensBlurOn()) {
						restartLensBlurHide();
					}
					// 更新开始移动的Y开始坐标
					lastTouchX = event.getRawX();
					lastTouchY = event.getRawY();
					break;
				case MotionEvent.ACTION_MOVE:
					hideExposureBar();
					// 触摸 的时候 要重新计时！
					if (FilterSettings.isLensBlurOn()) {
						restartLensBlurHide();
					}
					currentProgress = exposureSeekBar.getProgress();
					// 移动坐标
					float touchY = event.getRawY();
					// Moving down more than 60 pixels from the anchor lowers exposure by one step.
					// Example: from y=500, dragging to y=370 steps at about 439 and again below
					// 379, giving two steps.
					if (touchY > lastTouchY + 60) {
						Log.i("changle-actionMove", "----");
						currentProgress -= 1;
						if (currentProgress < 0) {
							currentProgress = 0;
						}
						exposureSeekBar.setProgress(currentProgress);
						// Converts the seek-bar position back to a signed exposure value. With min
						// -12, progress 11 gives -1.
						cameraController.setExposure(currentProgress - Math.abs(minExposure));
						// 更新 曝光度值
						currentExposure = currentProgress - Math.abs(minExposure);
						lastTouchY = touchY;
					}
					// Moving up more than 60 pixels raises exposure by one step, clamped at the
					// bar's maximum.
					if (touchY + 60 < lastTouchY) {
						Log.i("changle-actionMove", "++++");
						currentProgress += 1;
						if (currentProgress > exposureSeekBar.getMax()) {
							currentProgress = exposureSeekBar.getMax();
						}
						exposureSeekBar.setProgress(currentProgress);
						cameraController.setExposure(currentProgress - Math.abs(minExposure));
						// 更新 曝光度值
						currentExposure = currentProgress - Math.abs(minExposure);
						lastTouchY = touchY;
					}
					break;
				default:
					break;
				}
				return true;
			}
		});

		ImageButton switchCameraButton = findViewById(R.id.switch_camera);
		// With one camera there is nothing to switch to, so the button is hidden instead of wired.
		if (cameraController.getCameraCount() > 1) {
			switchCameraButton.setOnClickListener(this);
		} else {
			switchCameraButton.setVisibility(View.GONE);
		}
		findViewById(R.id.btn_camera_filter).setOnClickListener(this);
		findViewById(R.id.btn_camera_album).setOnClickListener(this);
		appWallButton = findViewById(R.id.btn_appwall);
		appWallButton.setOnClickListener(this);
		findViewById(R.id.ivShutter).setOnClickListener(this);
		shutterProgress = findViewById(R.id.pb_taking_pic);

		exposureSeekBar = findViewById(R.id.vsb);
		// The bar only shows the value. Changes come from drags on the preview, not from touching
		// the bar.
		exposureSeekBar.setClickable(false);
		exposureSeekBar.setFocusable(false);

		delayButton = findViewById(R.id.iv_delay);
		delayButton.setOnClickListener(this);
		vignetteButton = findViewById(R.id.iv_vignette);
		vignetteButton.setOnClickListener(this);
		lensBlurButton = findViewById(R.id.iv_lens_blur);
		lensBlurButton.setOnClickListener(this);
		filterNameText = findViewById(R.id.filter_text);
		filterNameText.setVisibility(View.GONE);
		filterTabLayout = findViewById(R.id.tab_filter_list);
		// One tab per filter, in FilterSettings index order, so a tab position is also a filter
		// index.
		for (int i = 0; i < FilterSettings.FILTER_COUNT; i++) {
			TabLayout.Tab newTab = filterTabLayout.newTab();
			if (isSmallScreen) {
				newTab.setCustomView(R.layout.item_tab);
			} else {
				newTab.setCustomView(R.layout.item_tab_xl);
			}
			newTab.setText(FilterInfo.getNameRes(i));
			newTab.setIcon(FilterInfo.getIconRes(i));
			filterTabLayout.addTab(newTab);
		}
		// Added after all tabs exist, so automatic selection of the first added tab does not run
		// selectFilter.
		filterTabLayout.addOnTabSelectedListener(tabSelectedListener);
		findViewById(R.id.iv_random_filter_btn).setOnClickListener(this);
		countdownText = findViewById(R.id.tv_counting_down);
		rateButton = findViewById(R.id.iv_show_rate);
		rateButton.setOnClickListener(this);
		bottomCover = findViewById(R.id.bottom_view_cover);
		topCover = findViewById(R.id.top_view_cover);

		bottomLayout = findViewById(R.id.rl_bottom);

		// The height is only known after layout, so it is read in a posted runnable. It stays 0
		// until that runs.
		bottomLayout.post(new Runnable() {
			@Override
			public void run() {
				bottomBarHeight = bottomLayout.getHeight() + 10;// 留点余地
			}
		});

		lensBlurLayout = findViewById(R.id.lens_blur_layout);
		// The blur level picker starts fully transparent and appears only when showLensBlurLayout
		// sets alpha to 1.
		lensBlurLayout.setAlpha(0.0f);
		highBlurText = findViewById(R.id.high);
		lowBlurText = findViewById(R.id.low);

		highBlurText.setOnClickListener(this);
		lowBlurText.setOnClickListener(this);

		appWallLayout = findViewById(R.id.appwall_layout);
		AdManager.getInstance().loadInterstitial(this, 0, 3000);

	}

	private TextView filterNameText;
	private ImageButton rateButton;
	private ImageButton delayButton;
	private ImageButton vignetteButton;
	private ImageButton lensBlurButton;
	private RelativeLayout appWallLayout;
	private ImageButton appWallButton;
	private TextView adNumText;
	private List<Integer> randomFilterOrder;
	private AdCountObserver adCountObserver;

	/**
	 * A 2000 ms debounce shared by every shot. Being synchronized keeps the check and the stamp of
	 * lastShutterTime together.
	 */
	private synchronized boolean isShutterBusy() {
		long currentTimestamp = System.currentTimeMillis();
		if (currentTimestamp - lastShutterTime < 2000) {
			return true;
		}
		lastShutterTime = currentTimestamp;
		return false;
	}

	/**
	 * Does nothing if the panel is already down. Otherwise it slides the tab strip back from
	 * -(height + bottomBarHeight) to 0 in 100 ms.
	 */
	private void hideFilterPanel() {
		if (!filterPanelVisible) {
			return;
		}
		ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(filterTabLayout, "translationY",
				-filterTabLayout.getHeight() - bottomBarHeight, 0);
		objectAnimator.setDuration(100);
		objectAnimator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				filterPanelVisible = false;
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				filterPanelVisible = false;
			}
		});
		objectAnimator.start();
	}

	/**
	 * Slides the tab strip up by its own height plus the bottom bar height. With a 200-pixel strip
	 * and bottomBarHeight 150, it ends at -350.
	 */
	private void showFilterPanel() {

		Log.i("changle", "" + (-filterTabLayout.getHeight() - bottomBarHeight));
		ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(filterTabLayout, "translationY", 0,
				-filterTabLayout.getHeight() - bottomBarHeight);

		objectAnimator.setDuration(100);
		objectAnimator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				filterPanelVisible = true;
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				filterPanelVisible = true;
			}
		});
		objectAnimator.start();
	}

	/**
	 * Grows both black covers from 0 to fullOffset/2, so the 4:3 preview is centred. With
	 * fullOffset 480, each cover ends 240 pixels tall.
	 */
	private void animateToRectRatio() {
		ValueAnimator bottomAnimator = ValueAnimator.ofInt(0, fullOffset / 2);
		bottomAnimator.setDuration(300);
		bottomAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				int value = (Integer) animation.getAnimatedValue();
				RelativeLayout.LayoutParams bottomCoverLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						value);
				// The bottom cover is pinned to the screen bottom by a top margin of screenHeight
				// minus its height.
				bottomCoverLayoutParams.setMargins(0, screenHeight - value, 0, 0);
				bottomCover.setLayoutParams(bottomCoverLayoutParams);
			}
		});

		ValueAnimator topAnimator = ValueAnimator.ofInt(0, fullOffset / 2);
		topAnimator.setDuration(300);
		topAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				int value = (Integer) animation.getAnimatedValue();
				RelativeLayout.LayoutParams topCoverLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						value);
				topCover.setLayoutParams(topCoverLayoutParams);
			}
		});
		bottomAnimator.start();
		topAnimator.start();
	}

	/**
	 * Grows both covers from the 4:3 height to half of rectOffset, leaving a square. With
	 * 1080x1920 that is 240 to 420 pixels each.
	 */
	private void animateToSquareRatio() {
		ValueAnimator bottomAnimator = ValueAnimator.ofInt(fullOffset / 2, rectOffset / 2);
		bottomAnimator.setDuration(300);
		bottomAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				int value = (Integer) animation.getAnimatedValue();
				RelativeLayout.LayoutParams bottomCoverLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						value);
				bottomCoverLayoutParams.setMargins(0, screenHeight - value, 0, 0);
				bottomCover.setLayoutParams(bottomCoverLayoutParams);
			}
		});
		ValueAnimator topAnimator = ValueAnimator.ofInt(fullOffset / 2, rectOffset / 2);
		topAnimator.setDuration(300);
		topAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				int value = (Integer) animation.getAnimatedValue();
				RelativeLayout.LayoutParams topCoverLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						value);
				topCover.setLayoutParams(topCoverLayoutParams);
			}
		});
		bottomAnimator.start();
		topAnimator.start();
	}

	/**
	 * Each animation starts at the height the previous ratio left, so the covers assume the ratio
	 * changes arrive in full, 4:3, square order.
	 */
	private void animateToFullRatio() {

		// This shrinks both covers from the square size to 0 for full screen.
		ValueAnimator bottomAnimator = ValueAnimator.ofInt(rectOffset / 2, 0);
		bottomAnimator.setDuration(300);
		bottomAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				int animValue = (Integer) animation.getAnimatedValue();
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, animValue);
				layoutParams.setMargins(0, screenHeight - animValue, 0, 0);
				bottomCover.setLayoutParams(layoutParams);
			}
		});

		ValueAnimator topAnimator = ValueAnimator.ofInt(rectOffset / 2, 0);
		topAnimator.setDuration(300);
		topAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				int value = (Integer) animation.getAnimatedValue();
				RelativeLayout.LayoutParams topCoverLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						value);
				topCoverLayoutParams.setMargins(0, 0, 0, 0);
				topCover.setLayoutParams(topCoverLayoutParams);
			}
		});
		bottomAnimator.start();
		topAnimator.start();

	}

	/**
	 * GONE means the camera has no exposure control (see setupExposureBar), and then the bar is
	 * left alone.
	 */
	private void hideExposureBar() {
		if (exposureSeekBar.getVisibility() != View.GONE) {
			exposureSeekBar.refreshVisibility(true);
		}
	}

	/**
	 * Called on resume and after a camera switch, so the bar matches the current camera's range.
	 */
	private void setupExposureBar() {
		// A maximum of 0 is treated as no exposure support, and the bar is removed from the
		// layout.
		if (maxExposure == 0) {
			exposureSeekBar.setVisibility(View.GONE);
		} else {
			// Example: range -12..12 gives max 24, and progress 12 stands for exposure 0.
			exposureSeekBar.setMax(maxExposure - minExposure);
			// The controller is only told when the value differs from |min|, the neutral middle of
			// the range.
			if (currentExposure != Math.abs(minExposure)) {
				cameraController.setExposure(currentExposure - Math.abs(minExposure));
			}
			exposureSeekBar.setProgress(currentExposure);
			exposureSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				}
			});
		}
	}

	/**
	 * Re-enables the level options so they take taps while visible. If the picker is not GONE, it
	 * is shown and a new 2-second fade is scheduled.
	 */
	private void restartLensBlurHide() {
		lowBlurText.setEnabled(true);
		highBlurText.setEnabled(true);
		// 滑动的时候 要重新计时！
		if (lensBlurLayout.getVisibility() != View.GONE) {
			showLensBlurLayout(true);
		}
	}

	private Handler handler = new Handler();

	/**
	 * Drops any pending fade and any running alpha animation before forcing full opacity. If hide
	 * is true, the fade runs again after 2000 ms.
	 */
	public void showLensBlurLayout(boolean hide) {
		lensBlurLayout.removeCallbacks(hideLensBlurTask);
		lensBlurLayout.clearAnimation();
		lensBlurLayout.setAlpha(1);
		if (hide) {
			lensBlurLayout.postDelayed(hideLensBlurTask, 2000);
		}
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}

	/**
	 * Fades the picker out over one second and keeps it transparent. The options are disabled so
	 * taps on the invisible texts do nothing.
	 */
	private Runnable hideLensBlurTask = new Runnable() {
		@Override
		public void run() {
			lensBlurLayout.clearAnimation();
			AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
			alphaAnimation.setDuration(1000);
			alphaAnimation.setFillAfter(true);
			lensBlurLayout.setAnimation(alphaAnimation);
			alphaAnimation.start();
			highBlurText.setEnabled(false);
			lowBlurText.setEnabled(false);
		}
	};

	/**
	 * Same reset as showLensBlurLayout, but the fade starts on the next loop instead of after 2
	 * seconds.
	 */
	public void hideLensBlurLayout() {
		lensBlurLayout.removeCallbacks(hideLensBlurTask);
		lensBlurLayout.clearAnimation();
		lensBlurLayout.setAlpha(1);
		lensBlurLayout.postDelayed(hideLensBlurTask, 0);
	}

	/**
	 * Runs 2 seconds after resume. If the flag set in onDestroy is present, it reselects filter 1
	 * and clears the flag, so the restore happens only once.
	 */
	private Runnable resetBeautyTask = new Runnable() {
		@Override
		public void run() {
			if (prefs.getBoolean("isBeauty", false)) {
				filterTabLayout.getTabAt(1).select();
				FilterSettings.applyFilter(CameraActivity.this, 1, false, false);
				cameraController.updateFilter();
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean("isBeauty", false);
				edit.apply();
			}
		}
	};

	/**
	 * Static, so the value outlives this activity and is shared across instances. It is written
	 * only by sensorHandler.
	 */
	public static int deviceRotation = 0;
	/**
	 * Static copy of currentExposure, saved in onStop.
	 */
	public static int lastProgress;
	private Handler hintHandler = new Handler();
	private Runnable hideHintTask = new Runnable() {

		@Override
		public void run() {
			if (filterNameText != null) {
				filterNameText.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Returns every filter index exactly once in random order. The random button takes from the
	 * front until the list is empty.
	 */
	public List<Integer> shuffleFilterOrder() {
		List<Integer> newFilterOrder = new ArrayList<Integer>();
		for (int i = 0; i < FilterSettings.FILTER_COUNT; i++) {
			newFilterOrder.add(i);
		}
		Collections.shuffle(newFilterOrder);
		return newFilterOrder;
	}

	/**
	 * An open filter panel is closed first. Otherwise the exit ad is shown, and finish runs from
	 * its callback.
	 */
	@Override
	public void onBackPressed() {
		if (filterPanelVisible) {
			hideFilterPanel();
		} else {
			AdManager.getInstance().showExitAd(this, new Runnable() {

				@Override
				public void run() {
					finish();

				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_show_rate:
			// PreviewRatio decides which ratio comes next. Each callback updates the icon and
			// animates the covers to match.
			PreviewRatio.next(new RatioCallback() {
				@Override
				public void onSquare() {
					// 1:1 比例

					rateButton.setImageResource(R.drawable.icon_rate_squre);
					animateToSquareRatio();
				}

				@Override
				public void onRect() {
					// 4:3 比例
					rateButton.setImageResource(R.drawable.icon_rate_rect);
					animateToRectRatio();
				}

				@Override
				public void onFull() {
					// 全屏
					rateButton.setImageResource(R.drawable.icon_rate_full);
					animateToFullRatio();
				}
			});
			break;
		case R.id.switch_camera:
			if (cameraController != null) {
				if (isFrontCamera) {
					// A cached id that the controller reports as unavailable falls back to id 0
					// for the rear camera, and to id 1 for the front camera.
					if (rearCameraId == -1) {
						rearCameraId = CameraIds.backCameraId;
					}
					int cameraId = 0;
					if (cameraController.isCameraAvailable(rearCameraId)) {
						cameraId = rearCameraId;
					}
					cameraController.switchCamera(cameraId);
					isFrontCamera = false;
				} else {
					if (frontCameraId == -1) {
						frontCameraId = CameraIds.frontCameraId;
					}
					int cameraId = 1;
					if (cameraController.isCameraAvailable(frontCameraId)) {
						cameraId = frontCameraId;
					}
					cameraController.switchCamera(cameraId);
					isFrontCamera = true;
				}

				// The chosen side is saved under "isFront", which onCreate reads back on the next
				// launch.
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean("isFront", isFrontCamera);
				edit.apply();
			}
			// A new camera may have a different exposure range, so the range is re-read, the value
			// is recentred and the bar is rebuilt.
			maxExposure = cameraController.getMaxExposure();
			minExposure = cameraController.getMinExposure();
			currentExposure = Math.abs(minExposure);
			setupExposureBar();
			cameraController.updateFilter();
			break;
		case R.id.iv_vignette:
			// The current state is read from FilterSettings, not from vignetteOn, so the button
			// toggles whatever the renderer has.
			if (FilterSettings.isVignetteOn()) {
				vignetteButton.setImageResource(R.drawable.icon_vignette);
				vignetteOn = false;
				if (cameraController != null) {
					FilterSettings.setVignetteOn(false);
					cameraController.updateFilter();
				}
			} else {
				vignetteButton.setImageResource(R.drawable.icon_vignette_on);
				vignetteOn = true;
				if (cameraController != null) {
					filterNameText.setVisibility(View.VISIBLE);
					filterNameText.setText(getResources().getText(R.string.filter_vignette));
					// Shows the vignette name as a 2-second hint, in the same way the random
					// filter does.
					hintHandler.postDelayed(hideHintTask, 2000);
					FilterSettings.setVignetteOn(true);
					cameraController.updateFilter();
				}
			}
			break;
		case R.id.iv_lens_blur:
			if (FilterSettings.isLensBlurOn()) {
				lensBlurButton.setImageResource(R.drawable.icon_lensblur);
				lensBlurOn = false;
				if (cameraController != null) {
					FilterSettings.setLensBlurOn(false);
					cameraController.updateFilter();
				}
				highBlurText.setTextColor(Color.parseColor("#ffffff"));
				lowBlurText.setTextColor(Color.parseColor("#ffffff"));
			} else {
				// Turning lens blur on only opens the level picker. Blur is enabled when high or
				// low is tapped.
				restartLensBlurHide();
			}
			break;
		case R.id.iv_delay:
			if (countdownHandler == null) {
				countdownHandler = new Handler();
			}
			// Taps cycle 2, 5 and 10 seconds, then off. Example: delayIndex 5 gives 5 % 4 = 1,
			// which is 2 seconds.
			delayIndex++;
			switch (delayIndex % 4) {
			case 0:
				delayButton.setImageResource(R.drawable.icon_timer);
				countdownRemaining = 0;
				break;
			case 1:
				delayButton.setImageResource(R.drawable.icon_timer2);
				countdownRemaining = 2;
				break;
			case 2:
				delayButton.setImageResource(R.drawable.icon_timer5);
				countdownRemaining = 5;
				break;
			case 3:
				delayButton.setImageResource(R.drawable.icon_timer10);
				countdownRemaining = 10;
				break;
			default:
				countdownRemaining = 0;
				break;
			}
			// The timer counts as on only for a positive delay. The shutter path reads
			// timerEnabled.
			countdownTotal = countdownRemaining;
			timerEnabled = countdownRemaining > 0;
			break;
		case R.id.high:

			filterNameText.setVisibility(View.VISIBLE);
			filterNameText.setText(getResources().getText(R.string.filter_lens));
			hintHandler.postDelayed(hideHintTask, 2000);

			// The chosen level is drawn in the highlight colour and the other level in white.
			highBlurText.setTextColor(Color.parseColor("#fa9c14"));
			lowBlurText.setTextColor(Color.parseColor("#ffffff"));

			// Fades the picker out at once after a choice.
			hideLensBlurLayout();
			lensBlurButton.setImageResource(R.drawable.icon_lensblur_on);
			lensBlurOn = true;
			if (cameraController != null) {
				FilterSettings.setLensBlurOn(true);
				// High uses blur level 1 and low uses level 0.
				FilterSettings.setBlurLevel(1);
				cameraController.updateFilter();
			}
			break;
		case R.id.low:

			filterNameText.setVisibility(View.VISIBLE);
			filterNameText.setText(getResources().getText(R.string.filter_lens));
			hintHandler.postDelayed(hideHintTask, 2000);

			highBlurText.setTextColor(Color.parseColor("#ffffff"));
			lowBlurText.setTextColor(Color.parseColor("#fa9c14"));

			hideLensBlurLayout();
			lensBlurButton.setImageResource(R.drawable.icon_lensblur_on);
			lensBlurOn = true;
			if (cameraController != null) {
				FilterSettings.setLensBlurOn(true);
				FilterSettings.setBlurLevel(0);
				cameraController.updateFilter();
			}
			break;
		case R.id.btn_camera_album:
			hideFilterPanel();
			// Opens the default gallery app through the gallery category, not a file picker.
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_APP_GALLERY);
			startActivity(intent);
			break;
		case R.id.btn_appwall:
			AppWallManager.showAppWall(this);
			break;
		case R.id.ivShutter:
			hideFilterPanel();
			// A second tap during a countdown only shows a toast, so two countdowns cannot run
			// together.
			if (countingDown) {
				Toast.makeText(this, getResources().getText(R.string.count_down), Toast.LENGTH_SHORT).show();
			} else {
				// The handler exists here only if the timer button created it, and timerEnabled is
				// true only after that tap.
				if (timerEnabled) {
					countdownText.setVisibility(View.VISIBLE);
					countdownHandler.post(countdownTask);
				} else {
					shutterProgress.setVisibility(View.VISIBLE);
					takePicture();
				}
			}
			break;
		case R.id.btn_camera_filter:
			if (!filterPanelVisible) {
				showFilterPanel();
			} else {
				hideFilterPanel();
			}
			break;
		case R.id.iv_random_filter_btn:
			hideFilterPanel();
			// The order is refilled when exhausted. Each filter comes up once per pass before any
			// repeats.
			if (randomFilterOrder == null || randomFilterOrder.size() <= 0) {
				randomFilterOrder = shuffleFilterOrder();
			}
			// The head of the list is applied and then removed, so the next tap gets the next
			// index.
			int filterIndex = randomFilterOrder.get(0);
			Log.i("changle-random", "" + filterIndex);
			selectFilter(filterIndex, true);
			randomFilterOrder.remove(0);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Inches per side come from pixels divided by dots per inch. Example: 1080/400 and
		// 1920/400 give 2.7 and 4.8, a diagonal of about 5.5, so the small layout is used.
		float width = metrics.widthPixels / metrics.xdpi;
		float height = metrics.heightPixels / metrics.ydpi;
		double diagonal = Math.sqrt(Math.pow(width, 2) + Math.pow(height, 2));
		// 小于 6.5英寸的屏幕尺寸，我们用小分辨率的布局来加载
		isSmallScreen = diagonal < 6.5;
		if (isSmallScreen) {
			setContentView(R.layout.activity_camera);
		} else {
			setContentView(R.layout.activity_camera_xl);
		}
		AppWallManager.init(getApplicationContext(), new AppWallConfig().setTestMode(false).setStyle(0).setAutoPopup(false));

		adNumText = findViewById(R.id.adv_num);
		adNumText.setText(AppWallManager.getAdCount(this));
		adCountObserver = new AdCountObserver(new AdCountObserver.OnCountChangedListener() {

			@Override
			public void onCountChanged(String num) {
				adNumText.setText("" + num);// 设置广告数量
			}
		});
		adCountObserver.register(this);
		// Slides in from the right. finish plays the reverse transition.
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);

		// Loaded before initCamera because the prefs object is passed into the CameraController
		// constructor.
		prefs = getSharedPreferences("front_rear", Context.MODE_PRIVATE);
		isFrontCamera = prefs.getBoolean("isFront", true);

		// FilterSettings is initialised before initCamera, whose first updateFilter reads it.
		FilterSettings.init(this);
		initCamera();
		// 获取传感器管理服务
		sensorManager = (SensorManager) this.getSystemService(SENSOR_SERVICE);
		// 加速度传感器
		orientationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// 方向监听
		orientationListener = new OrientationListener(sensorHandler);
		// The accelerometer listener reports angles to sensorHandler.
		sensorManager.registerListener(orientationListener, orientationSensor, SensorManager.SENSOR_DELAY_UI);

		// Prepares the first shuffled pass for the random filter button.
		randomFilterOrder = shuffleFilterOrder();

	}

	/**
	 * Turns angles from OrientationListener (message 888, angle in arg1) into one of four
	 * rotations stored in deviceRotation.
	 */
	private Handler sensorHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 888: {
				int angle = msg.arg1;
				// Angles of exactly 0, 45, 135, 225 or 315 match no branch, so the previous
				// rotation is kept.
				if (angle > 45 && angle < 135) {
					// 横屏
					deviceRotation = 90;
				} else if (angle > 135 && angle < 225) {
					// 反向竖屏
					deviceRotation = 180;
				} else if (angle > 225 && angle < 315) {
					// 反向横屏
					deviceRotation = 270;
				} else if ((angle > 315 && angle < 360) || (angle > 0 && angle < 45)) {
					// 竖屏
					deviceRotation = 0;
				}
				break;
			}
			}
		}
	};

	/**
	 * Releases the camera and sensor, and returns the static FilterSettings and PreviewRatio
	 * values to defaults so a new instance starts clean.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		adCountObserver.unregister(this);
		if (cameraController != null) {
			cameraController.release();
			cameraController.destroy();
		}
		sensorManager.unregisterListener(orientationListener);
		if (filterTabLayout != null) {
			filterTabLayout.removeOnTabSelectedListener(tabSelectedListener);
		}
		// Filter 1 in use at exit is remembered as "isBeauty", and resetBeautyTask restores it on
		// the next resume.
		if (FilterSettings.getFilter() == 1) {
			SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean("isBeauty", true);
			edit.apply();
		}
		FilterSettings.setLensBlurOn(false);
		FilterSettings.setVignetteOn(false);
		FilterSettings.setFilter(0);
		// Full screen matches covers of height 0, the state a fresh layout starts in.
		PreviewRatio.current = PreviewRatio.FULL;

		delayButton.setImageResource(R.drawable.icon_timer);
		countdownRemaining = 0;
		timerEnabled = false;
	}

	/**
	 * The preview is stopped while the screen is hidden and restarted in onResume.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		StatsAgent.onPause(this);
		if (cameraController != null) {
			cameraController.stopPreview();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Animation cl = AnimationUtils.loadAnimation(this, R.anim.cl);
		appWallLayout.setAnimation(cl);
		cl.start();

		StatsAgent.onResume(CameraActivity.this);

		if (cameraController != null) {
			// Recentres the exposure before rebuilding the bar. For range -12..12 that is 24/2 =
			// 12, the progress for exposure 0.
			currentExposure = (maxExposure - minExposure) / 2;
			cameraController.startPreview();
			setupExposureBar();
		}
		shutterProgress.setVisibility(View.GONE);
		// Delayed 2 seconds before restoring the filter that onDestroy saved.
		handler.postDelayed(resetBeautyTask, 2000);

	}

	@Override
	protected void onStop() {
		super.onStop();
		countdownText.setVisibility(View.GONE);
		countingDown = false;
		// A countdown cut off by leaving the screen is cancelled and refilled, so returning never
		// fires a stale shot.
		countdownRemaining = countdownTotal;
		if (countdownHandler != null && countdownTask != null) {
			countdownHandler.removeCallbacks(countdownTask);
		}
		// 要保存进度
		lastProgress = currentExposure;
	}
}
