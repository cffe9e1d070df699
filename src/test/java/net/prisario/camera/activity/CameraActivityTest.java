/*
 * Runs CameraActivity under Robolectric with a shadow camera whose takePicture hands back a fixed
 * one-colour 160x120 JPEG. Each control is checked by its effect on FilterSettings, PreviewRatio,
 * the shadow camera, the preferences and the pictures taken. setUp registers back camera 0 and
 * front camera 1 and resets static state. Each test launches through the launcher intent and moves
 * the main looper's clock on with idle, since posted and delayed UI work runs only then. Pictures
 * render on a background thread, so awaitShown polls until the ShowImgActivity intent appears.
 */
package net.prisario.camera.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.camera.huawei.placa.R;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import net.prisario.camera.Start;
import net.prisario.effect.FilterSettings;
import net.prisario.effect.PreviewRatio;
import net.prisario.render.camera.BitmapCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics make Bitmap, Canvas and the JPEG codec real, so the tests can read back pixel
 * colours.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraActivityTest.JpegCamera.class)
public class CameraActivityTest {
	/** The device's camera, handing takePicture's JPEG callback a picture that the test made. */
	@Implements(Camera.class)
	public static class JpegCamera extends ShadowCamera {
		/**
		 * Set in setUp; every takePicture returns it.
		 */
		static byte[] jpeg;
		static int pictures;
		/**
		 * The last camera that started previewing, for isPreviewing checks.
		 */
		static JpegCamera previewing;

		@Implementation
		protected void startPreview() {
			super.startPreview();
			previewing = this;
		}

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpg) {
			pictures++;
			// Answers at once on the caller's thread with a null Camera, which CameraController's
			// callback doesn't use.
			jpg.onPictureTaken(jpeg, null);
		}
	}

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * The screen keeps isFront here: tests write it before launch and read it after a switch.
	 */
	private final SharedPreferences prefs = context.getSharedPreferences("front_rear", Context.MODE_PRIVATE);
	private ActivityController<CameraActivity> controller;
	private CameraActivity activity;

	@Before
	public void setUp() {
		Start.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
		Start.addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
		// A landscape sensor picture of 160x120, one colour.
		Bitmap sensor = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
		sensor.eraseColor(Color.rgb(200, 100, 50));
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		sensor.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
		JpegCamera.jpeg = jpeg.toByteArray();
		JpegCamera.pictures = 0;
		// Cleared so that shoot sees only a picture this test took.
		BitmapCache.put("bitmap", null);
		// The screen's static state outlives a test.
		CameraActivity.deviceRotation = 0;
		PreviewRatio.current = 0;
	}

	private void launch() {
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// setup takes the activity through create, start and resume; idle(0) then runs what they
		// posted.
		controller = Robolectric.buildActivity(CameraActivity.class, launcher).setup();
		activity = controller.get();
		idle(0);
	}

	private static void idle(long millis) {
		// Moves the main looper's clock on by millis and runs whatever falls due, so delayed tasks
		// in the screen fire only through this.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		// 400 ms lets work posted with short delays, such as panel slides, finish before the
		// checks.
		idle(400);
	}

	private TabLayout tabs() {
		return activity.findViewById(R.id.tab_filter_list);
	}

	private int iconOf(int id) {
		// Icons are compared by the resource id their drawable was created from.
		return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private void touch(int action, float x, float y) {
		// Goes through SwitchGLSurfaceView.dispatchTouchEvent, so both the swipe code and the
		// view's touch listener see it.
		activity.findViewById(R.id.glsurfaceview_camera).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	/** Waits for the picture taken in the background to start ShowImgActivity. */
	private Intent awaitShown() throws InterruptedException {
		// Up to about 10 s: each round runs UI tasks so the posted picture callback can run, then
		// sleeps so the render thread can progress.
		for (int i = 0; i < 1000; i++) {
			idle(0);
			Intent started = shadowOf(activity).getNextStartedActivity();
			if (started != null) {
				return started;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no picture shown");
	}

	private Bitmap shoot() throws InterruptedException {
		click(R.id.ivShutter);
		awaitShown();
		return BitmapCache.get("bitmap");
	}

	// ---- the screen

	@Test
	public void launchShowsTheFilterTabsAndPreviewsTheChosenCamera() {
		prefs.edit().putBoolean("isFront", false).commit();
		launch();
		// Tab 24 exists and 25 doesn't: one tab per filter.
		assertNotNull(tabs().getTabAt(24));
		assertNull(tabs().getTabAt(25));
		// With isFront false the back camera, id 0, opens.
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertTrue(JpegCamera.previewing.isPreviewing());
	}

	@Test
	public void backClosesTheOpenPanelThenLeaves() {
		launch();
		click(R.id.btn_camera_filter);
		activity.onBackPressed();
		// The first back closes the filter panel, returning it to translation 0, without leaving.
		idle(400);
		assertEquals(0, tabs().getTranslationY(), 0);
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void albumOpensTheGallery() {
		launch();
		click(R.id.btn_camera_album);
		Intent gallery = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, gallery.getAction());
		assertTrue(gallery.hasCategory(Intent.CATEGORY_APP_GALLERY));
	}

	// ---- the camera

	@Test
	public void shutterWritesTheCroppedPictureAndShowsIt() throws Exception {
		launch();
		click(R.id.iv_show_rate);
		// Two clicks step full, then 4:3, then 1:1.
		click(R.id.iv_show_rate);
		click(R.id.ivShutter);
		Intent shown = awaitShown();
		// 1:1 of the upright 120x160 picture, and the original filter keeps its colour.
		Bitmap saved = BitmapFactory.decodeFile(shown.getStringExtra("filePath"));
		assertEquals(120, saved.getWidth());
		assertEquals(120, saved.getHeight());
		// The tolerance of 8 allows for the two JPEG encodes.
		assertEquals(200, Color.red(saved.getPixel(60, 60)), 8);
		assertEquals(50, Color.blue(saved.getPixel(60, 60)), 8);
		ShowImgActivity show = Robolectric.buildActivity(ShowImgActivity.class, shown).setup().get();
		ImageView image = (ImageView) show.findViewById(R.id.iv_show_img);
		// ShowImgActivity shows the cached bitmap itself, not the file decoded again.
		assertSame(BitmapCache.get("bitmap"), ((BitmapDrawable) image.getDrawable()).getBitmap());
		click(R.id.ivShutter);
		// The second press falls within the shutter's 2 s lockout, so there is still one picture.
		assertEquals(1, JpegCamera.pictures);
	}

	@Test
	public void timerCountsDownThenShootsUnlessStopped() {
		launch();
		click(R.id.iv_delay);
		// One click on the timer picks the delay whose countdown starts at 2.
		assertEquals(R.drawable.icon_timer2, iconOf(R.id.iv_delay));
		activity.findViewById(R.id.ivShutter).performClick();
		idle(1000);
		// Stopping mid-countdown cancels it: there is no picture 3 s later.
		controller.pause().stop();
		idle(3000);
		assertEquals(0, JpegCamera.pictures);
		controller.start().resume();
		activity.findViewById(R.id.ivShutter).performClick();
		idle(0);
		TextView countdown = activity.findViewById(R.id.tv_counting_down);
		assertEquals(View.VISIBLE, countdown.getVisibility());
		assertEquals("2", countdown.getText().toString());
		activity.findViewById(R.id.ivShutter).performClick();
		// A press during the countdown only shows the count_down toast.
		assertEquals(activity.getString(R.string.count_down), ShadowToast.getTextOfLatestToast());
		// Nothing by 1.5 s and a picture by 2.1 s, so the delay is about 2 s.
		idle(1500);
		assertEquals(0, JpegCamera.pictures);
		idle(600);
		assertEquals(1, JpegCamera.pictures);
	}

	@Test
	public void switchOpensTheOtherCameraAndSavesIt() {
		launch();
		// With nothing saved, isFront defaults to true and the front camera 1 opens.
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		click(R.id.switch_camera);
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertTrue(JpegCamera.previewing.isPreviewing());
		assertFalse(prefs.getBoolean("isFront", true));
	}

	@Test
	public void verticalDragStepsTheExposureWithinItsRange() {
		// Sets the front camera's range to -2..2 before launch opens it.
		Camera.Parameters parameters = Camera.open(1).getParameters();
		parameters.set("max-exposure-compensation", 2);
		parameters.set("min-exposure-compensation", -2);
		launch();
		touch(MotionEvent.ACTION_DOWN, 100, 300);
		touch(MotionEvent.ACTION_MOVE, 100, 250);
		// 50 px up is too little to step and 61 px steps to 1; further 61 px moves stop at the
		// maximum 2, and one move back down drops a single step.
		assertEquals(0, parameters.getExposureCompensation());
		touch(MotionEvent.ACTION_MOVE, 100, 239);
		assertEquals(1, parameters.getExposureCompensation());
		for (int y = 170; y > 0; y -= 61) {
			touch(MotionEvent.ACTION_MOVE, 100, y);
		}
		assertEquals(2, parameters.getExposureCompensation());
		touch(MotionEvent.ACTION_MOVE, 100, 300);
		assertEquals(1, parameters.getExposureCompensation());
	}

	@Test
	public void sidewaysGravityTurnsTheDevice() {
		SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		launch();
		// Gravity along -x gives the listener 90 - atan2(0, 9.8) in degrees, so 90.
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(accelerometer, new float[] { -9.8f, 0, 0 }).build());
		idle(0);
		assertEquals(90, CameraActivity.deviceRotation);
		controller.pause().stop().destroy();
		// Destroying the screen unregisters its sensor listener.
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
	}

	// ---- the effects and controls

	@Test
	public void filterPanelOpensAndATabGivesThePictureItsLook() throws Exception {
		launch();
		click(R.id.btn_camera_filter);
		// When open, the tabs sit above their rest place by more than their own height.
		assertTrue(tabs().getTranslationY() < -tabs().getHeight());
		((ViewGroup) tabs().getChildAt(0)).getChildAt(2).performClick();
		assertEquals(2, FilterSettings.getFilter());
		click(R.id.btn_camera_filter);
		assertEquals(0, tabs().getTranslationY(), 0);
		int pixel = shoot().getPixel(60, 80);
		assertEquals(Color.red(pixel), Color.blue(pixel), 2);
		assertEquals(Color.red(pixel), Color.green(pixel), 2);
	}

	@Test
	public void randomFilterGivesEachFilterOnceWithItsName() {
		launch();
		Set<Integer> seen = new HashSet<Integer>();
		TextView name = activity.findViewById(R.id.filter_text);
		for (int i = 0; i < 25; i++) {
			activity.findViewById(R.id.iv_random_filter_btn).performClick();
			seen.add(FilterSettings.getFilter());
			assertEquals(activity.getString(net.prisario.camera.filter.data.FilterInfo.getNameRes(FilterSettings.getFilter())),
					name.getText().toString());
		}
		// 25 presses give 25 different filters, each labelled with its FilterInfo name.
		assertEquals(25, seen.size());
	}

	@Test
	public void horizontalSwipeMovesToTheNextFilterAndWraps() {
		launch();
		touch(MotionEvent.ACTION_DOWN, 300, 200);
		// A 280 px leftward swipe with 10 px of drop steps 0 to 1; two rightward ones go 1, 0, 24,
		// and a leftward one wraps 24 to 0.
		touch(MotionEvent.ACTION_UP, 20, 210);
		assertEquals(1, FilterSettings.getFilter());
		touch(MotionEvent.ACTION_DOWN, 20, 200);
		touch(MotionEvent.ACTION_UP, 300, 200);
		touch(MotionEvent.ACTION_DOWN, 20, 200);
		touch(MotionEvent.ACTION_UP, 300, 200);
		assertEquals(24, FilterSettings.getFilter());
		touch(MotionEvent.ACTION_DOWN, 300, 200);
		touch(MotionEvent.ACTION_UP, 20, 200);
		assertEquals(0, FilterSettings.getFilter());
	}

	@Test
	public void ratioStepsThroughRectSquareAndFull() {
		launch();
		// 320x470: fullOffset 470 - 320 / 3 * 4 = 46, rectOffset 150, half of each per cover.
		View top = activity.findViewById(R.id.top_view_cover);
		View bottom = activity.findViewById(R.id.bottom_view_cover);
		// Each pair is the icon after a click and the height of both covers, half the offset: 46 /
		// 2 = 23 at 4:3, 150 / 2 = 75 at 1:1.
		int[][] steps = { { R.drawable.icon_rate_rect, 23 }, { R.drawable.icon_rate_squre, 75 }, { R.drawable.icon_rate_full, 0 } };
		for (int[] step : steps) {
			click(R.id.iv_show_rate);
			assertEquals(step[0], iconOf(R.id.iv_show_rate));
			assertEquals(step[1], top.getLayoutParams().height);
			assertEquals(step[1], bottom.getLayoutParams().height);
		}
	}

	@Test
	public void vignetteDarkensThePictureEdgesUntilTurnedOff() throws Exception {
		launch();
		click(R.id.iv_vignette);
		assertEquals(R.drawable.icon_vignette_on, iconOf(R.id.iv_vignette));
		Bitmap picture = shoot();
		// (0, 0) lies at the half diagonal, where the shade is darkest, and (50, 80) lies near the
		// centre, so red drops by more than 80.
		assertTrue(Color.red(picture.getPixel(0, 0)) < Color.red(picture.getPixel(50, 80)) - 80);
		click(R.id.iv_vignette);
		assertEquals(R.drawable.icon_vignette, iconOf(R.id.iv_vignette));
		// Past the shutter's 2 s lockout, which runs on the wall clock.
		Thread.sleep(2000);
		picture = shoot();
		// Without the vignette the corner matches the centre.
		assertEquals(Color.red(picture.getPixel(50, 80)), Color.red(picture.getPixel(0, 0)), 8);
	}

	@Test
	public void lensBlurLevelsTurnItOnAndTheButtonTurnsItOff() {
		launch();
		View levels = activity.findViewById(R.id.lens_blur_layout);
		// The level row starts hidden by alpha 0, and the lens blur button shows it.
		assertEquals(0, levels.getAlpha(), 0);
		click(R.id.iv_lens_blur);
		assertEquals(1, levels.getAlpha(), 0);
		click(R.id.high);
		assertTrue(FilterSettings.isLensBlurOn());
		float high = FilterSettings.getBlurRadius();
		click(R.id.low);
		// Picking a level turns blur on; the low radius is below the high one.
		assertTrue(FilterSettings.getBlurRadius() < high);
		assertEquals(R.drawable.icon_lensblur_on, iconOf(R.id.iv_lens_blur));
		click(R.id.iv_lens_blur);
		assertFalse(FilterSettings.isLensBlurOn());
		assertEquals(R.drawable.icon_lensblur, iconOf(R.id.iv_lens_blur));
	}

	@Test
	public void beautyFilterComesBackOnceAfterRelaunch() {
		launch();
		tabs().getTabAt(1).select();
		controller.pause().stop().destroy();
		launch();
		// After relaunch the filter starts at 0, and the beauty filter chosen before comes back
		// within 2 s.
		assertEquals(0, FilterSettings.getFilter());
		idle(2000);
		assertEquals(1, FilterSettings.getFilter());
		tabs().getTabAt(3).select();
		// After a pause and resume it doesn't come back again: sepia, tab 3, stays past the same
		// wait.
		controller.pause().resume();
		idle(2100);
		assertEquals(3, FilterSettings.getFilter());
	}
}
