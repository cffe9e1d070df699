/*
 * Opens the chosen camera, has it preview into a SurfaceTexture made on the GL thread, and draws
 * each frame through one shader that applies the current FilterSettings colour matrix, lens blur
 * and vignette. A shot freezes those settings. Then, on a worker thread, it turns the JPEG
 * upright, crops it to the ratio the covers leave visible and redoes the effects with Canvas,
 * before saving it and handing it to the UI thread. The UI thread owns camera and surfaceTexture,
 * and the GL thread owns the program and buffers; onSurfaceCreated passes its new texture across
 * with runOnUiThread.
 */
package net.prisario.render.camera;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import net.prisario.camera.activity.CameraActivity;
import net.prisario.camera.widget.SwitchGLSurfaceView;
import net.prisario.effect.FilterSettings;
import net.prisario.effect.PreviewRatio;

/**
 * Opens the camera, renders its preview through the effects of FilterSettings, and takes the
 * picture with the same effects.
 */
public class CameraController implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {
	public interface PictureCallback {
		void onPictureTaken(Bitmap bitmap);
	}

	/**
	 * Both shaders' ramps use FilterSettings' constants spliced in as text. The blur weight is (d
	 * - 0.25) / 0.35, so there is none at d 0.25 and full blur from d 0.6. The blur averages 8
	 * samples 45 degrees apart at radius uBlur in texture units.
	 */
	private static final String VERTEX_SHADER = "attribute vec2 aPos; attribute vec2 aTex; uniform mat4 uST;"
			+ " uniform vec2 uView; varying vec2 vTex; varying vec2 vPos; void main() {"
			+ " gl_Position = vec4(aPos, 0.0, 1.0); vTex = (uST * vec4(aTex, 0.0, 1.0)).xy; vPos = aPos * uView * 0.5; }";
	// vPos is in pixels from the centre; d is the distance over the visible half diagonal.
	private static final String FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\n"
			+ "precision mediump float; uniform samplerExternalOES uTexture; uniform mat4 uColor; uniform vec4 uOffset;"
			+ " uniform vec2 uVisible; uniform float uVignette; uniform float uBlur; varying vec2 vTex; varying vec2 vPos;"
			+ " void main() { vec4 c = texture2D(uTexture, vTex); float d = length(vPos) / length(uVisible * 0.5);"
			+ " if (uBlur > 0.0) { vec4 b = vec4(0.0); for (int i = 0; i < 8; i++) { float a = float(i) * 0.785398;"
			+ " b += texture2D(uTexture, vTex + uBlur * vec2(cos(a), sin(a))); }"
			+ " c = mix(c, b / 8.0, clamp((d - " + FilterSettings.SHARP_RADIUS + ") / "
			+ (FilterSettings.BLUR_EDGE - FilterSettings.SHARP_RADIUS) + ", 0.0, 1.0)); }"
			+ " c = uColor * c + uOffset; c.rgb *= 1.0 - uVignette * clamp((d - " + FilterSettings.VIGNETTE_START
			+ ") / " + (1 - FilterSettings.VIGNETTE_START) + ", 0.0, 1.0); gl_FragColor = vec4(c.rgb, 1.0); }";

	private final Activity activity;
	private final SwitchGLSurfaceView surfaceView;
	/**
	 * At 4:3 visibleHeight takes fullOffset off the height, and at 1:1 it takes rectOffset; on a
	 * 320x470 screen these are 46 and 150, leaving 424 and 320 rows.
	 */
	private final int screenWidth, screenHeight, rectOffset, fullOffset;
	private Camera camera;
	private int cameraId;
	/**
	 * Written by openCamera and read by the GL thread every frame.
	 */
	private volatile int sensorOrientation, previewWidth, previewHeight;
	private volatile boolean frontFacing;
	private SurfaceTexture surfaceTexture;
	private String outputPath;

	// Used on the GL thread only.
	private SurfaceTexture glSurfaceTexture;
	private int program, viewWidth, viewHeight;
	private final float[] stMatrix = new float[16];
	private final float[] color = new float[16];
	/**
	 * A full-view quad in clip space as a triangle strip: bottom-left, bottom-right, top-left,
	 * top-right.
	 */
	private final FloatBuffer positions = floats(new float[] { -1, -1, 1, -1, -1, 1, 1, 1 });
	private final FloatBuffer texCoords = floats(new float[8]);

	public CameraController(Activity activity, SwitchGLSurfaceView surfaceView, int screenWidth, int screenHeight,
			int rectOffset, int fullOffset, SharedPreferences prefs) {
		this.activity = activity;
		this.surfaceView = surfaceView;
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		this.rectOffset = rectOffset;
		this.fullOffset = fullOffset;
		CameraIds.backCameraId = -1;
		CameraIds.frontCameraId = -1;
		Camera.CameraInfo info = new Camera.CameraInfo();
		// Downwards, so that the first camera facing each way is the one kept.
		for (int i = Camera.getNumberOfCameras() - 1; i >= 0; i--) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				CameraIds.frontCameraId = i;
			} else {
				CameraIds.backCameraId = i;
			}
		}
		cameraId = CameraIds.backCameraId;
		// The front camera wins when it exists and either isFront, true when unsaved, asks for it
		// or there is no back camera.
		if (CameraIds.frontCameraId != -1 && (prefs.getBoolean("isFront", true) || cameraId == -1)) {
			cameraId = CameraIds.frontCameraId;
		}
		// surfaceTexture is still null here, so the camera gets its texture later, in
		// onSurfaceCreated.
		openCamera();
		// GLSurfaceView requires the client version before setRenderer.
		surfaceView.setEGLContextClientVersion(2);
		surfaceView.setRenderer(this);
		// Frames are drawn only when requested: once per camera frame by onFrameAvailable, and on
		// each filter change.
		surfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	}

	private void openCamera() {
		camera = Camera.open(cameraId);
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		sensorOrientation = info.orientation;
		frontFacing = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
		Camera.Size size = camera.getParameters().getPreviewSize();
		previewWidth = size.width;
		previewHeight = size.height;
		attachTexture();
	}

	private void attachTexture() {
		if (camera != null && surfaceTexture != null) {
			try {
				camera.setPreviewTexture(surfaceTexture);
			} catch (IOException e) {
				Log.e("CameraController", "no preview texture", e);
			}
		}
	}

	public void startPreview() {
		if (camera == null) {
			openCamera();
		}
		camera.startPreview();
		surfaceView.onResume();
	}

	/** Stops the preview and lets the camera go, so that other apps may have it while paused. */
	public void stopPreview() {
		surfaceView.onPause();
		// surfaceTexture outlives release, so the next openCamera reattaches it.
		release();
	}

	public void release() {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	public void destroy() {
		if (surfaceTexture != null) {
			surfaceTexture.release();
			surfaceTexture = null;
		}
	}

	/**
	 * These three need an open camera; camera is null after release.
	 */
	public int getMaxExposure() {
		return camera.getParameters().getMaxExposureCompensation();
	}

	public int getMinExposure() {
		return camera.getParameters().getMinExposureCompensation();
	}

	public void setExposure(int value) {
		Camera.Parameters parameters = camera.getParameters();
		parameters.setExposureCompensation(value);
		camera.setParameters(parameters);
	}

	public int getCameraCount() {
		return Camera.getNumberOfCameras();
	}

	public boolean isCameraAvailable(int id) {
		return id >= 0 && id < Camera.getNumberOfCameras();
	}

	public void switchCamera(int id) {
		// The old camera is released first; the new one reattaches the existing texture in
		// openCamera and previews at once.
		release();
		cameraId = id;
		openCamera();
		camera.startPreview();
		surfaceView.requestRender();
	}

	/** The renderer reads FilterSettings at every frame, so a new frame is all it needs. */
	public void updateFilter() {
		surfaceView.requestRender();
	}

	public void setOutputPath(String path) {
		outputPath = path;
	}

	/**
	 * Filter, effects, output path and crop shape are read now, so changes while the camera works
	 * don't alter this picture.
	 */
	public void takePicture(final PictureCallback callback, final boolean frontCamera) {
		// Back cameras add the device rotation to the sensor's and front ones subtract it. The
		// test's back sensor at 90 with the device upright gives 90, turning its 160x120 JPEG into
		// 120x160; a front sensor at 270 with the device at 90 gives 180.
		int rotation = frontCamera ? (sensorOrientation - CameraActivity.deviceRotation + 360) % 360
				: (sensorOrientation + CameraActivity.deviceRotation) % 360;
		final Matrix matrix = new Matrix();
		matrix.postRotate(rotation);
		if (frontCamera) {
			matrix.postScale(-1, 1);
		}
		// A picture taken with the device on its side has the visible region turned.
		final float aspect = CameraActivity.deviceRotation % 180 == 0 ? (float) screenWidth / visibleHeight()
				: (float) visibleHeight() / screenWidth;
		final int filter = FilterSettings.getFilter();
		final boolean vignette = FilterSettings.isVignetteOn();
		final float blur = FilterSettings.isLensBlurOn() ? FilterSettings.getBlurRadius() : 0;
		final String path = outputPath;
		// Only the JPEG callback is given; the preview stays stopped until the UI thread restarts
		// it below.
		camera.takePicture(null, null, new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(final byte[] data, Camera taken) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						final Bitmap picture = render(data, matrix, aspect, filter, vignette, blur);
						if (path != null) {
							save(picture, path);
						}
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// camera is null if the screen was paused and released it
								// meanwhile.
								if (camera != null) {
									camera.startPreview();
								}
								callback.onPictureTaken(picture);
							}
						});
					}
				}).start();
			}
		});
	}

	/** The height of the screen that the covers leave visible, for the whole screen's width. */
	private int visibleHeight() {
		return PreviewRatio.current == PreviewRatio.RECT ? screenHeight - fullOffset
				: PreviewRatio.current == PreviewRatio.SQUARE ? screenHeight - rectOffset : screenHeight;
	}

	/** Turns the JPEG upright, crops it to the aspect (width to height) and applies the effects. */
	private static Bitmap render(byte[] jpeg, Matrix matrix, float aspect, int filter, boolean vignette, float blur) {
		Bitmap raw = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		Bitmap upright = Bitmap.createBitmap(raw, 0, 0, raw.getWidth(), raw.getHeight(), matrix, true);
		int w = upright.getWidth(), h = upright.getHeight();
		// Trims the side that is too long for aspect: 120x160 at aspect 1 has 120 > 160 false, so
		// h becomes 120, giving 120x120.
		if (w > h * aspect) {
			w = Math.round(h * aspect);
		} else {
			h = Math.round(w / aspect);
		}
		Bitmap picture = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(picture);
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		paint.setColorFilter(new ColorMatrixColorFilter(FilterSettings.getColorMatrix(filter)));
		// Centring gives zero or negative offsets, which crop both sides equally, and the colour
		// filter applies in this same draw.
		canvas.drawBitmap(upright, (w - upright.getWidth()) / 2f, (h - upright.getHeight()) / 2f, paint);
		// The half diagonal, which the gradients below treat as 1, as the shader's d does.
		float radius = (float) Math.hypot(w, h) / 2;
		if (blur > 0) {
			// Halving until the width is 1 / blur averages each pixel over blur of the width.
			Bitmap blurred = picture;
			// Width 120 at the high level's 0.025 gives 1 / blur = 40: since 60 >= 40 it halves
			// once to 60, then 30 < 40 stops, and the 60-wide copy is stretched back.
			while (blurred.getWidth() / 2 >= 1 / blur && blurred.getHeight() > 1) {
				blurred = Bitmap.createScaledBitmap(blurred, blurred.getWidth() / 2, blurred.getHeight() / 2, true);
			}
			// The blurred copy gets its own layer so that the DST_IN mask thins only it, before it
			// is blended over the sharp picture on restore.
			int layer = canvas.saveLayer(null, null);
			canvas.drawBitmap(blurred, null, new Rect(0, 0, w, h), new Paint(Paint.FILTER_BITMAP_FLAG));
			Paint mask = new Paint();
			// Mask alpha is 0 up to SHARP_RADIUS, rises to full at BLUR_EDGE and stays full beyond
			// that under CLAMP.
			mask.setShader(new RadialGradient(w / 2f, h / 2f, radius, new int[] { 0, 0, Color.BLACK },
					new float[] { 0, FilterSettings.SHARP_RADIUS, FilterSettings.BLUR_EDGE }, Shader.TileMode.CLAMP));
			mask.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
			canvas.drawPaint(mask);
			canvas.restoreToCount(layer);
		}
		if (vignette) {
			Paint shade = new Paint();
			int edge = Color.argb(Math.round(255 * FilterSettings.VIGNETTE_DARKNESS), 0, 0, 0);
			shade.setShader(new RadialGradient(w / 2f, h / 2f, radius, new int[] { 0, 0, edge },
					new float[] { 0, FilterSettings.VIGNETTE_START, 1 }, Shader.TileMode.CLAMP));
			canvas.drawPaint(shade);
		}
		return picture;
	}

	private static void save(Bitmap picture, String path) {
		try (OutputStream out = new FileOutputStream(path)) {
			picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
		} catch (IOException e) {
			Log.e("CameraController", "cannot write " + path, e);
		}
	}

	/**
	 * Runs on the GL thread whenever a new context is made, so the program and texture are rebuilt
	 * each time.
	 */
	@Override
	public void onSurfaceCreated(GL10 unused, EGLConfig config) {
		program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
		GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
		GLES20.glLinkProgram(program);
		int[] textures = new int[1];
		GLES20.glGenTextures(1, textures, 0);
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
		final SurfaceTexture texture = new SurfaceTexture(textures[0]);
		texture.setOnFrameAvailableListener(this);
		glSurfaceTexture = texture;
		// A new GL context means a new texture: the camera previews into it from now on.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Runs on the UI thread, which owns camera and surfaceTexture: the old texture is
				// released before the new one takes its place, and the preview is stopped around
				// the reattach.
				destroy();
				surfaceTexture = texture;
				if (camera != null) {
					camera.stopPreview();
					attachTexture();
					camera.startPreview();
				}
			}
		});
	}

	private static int compile(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		return shader;
	}

	@Override
	public void onSurfaceChanged(GL10 unused, int width, int height) {
		GLES20.glViewport(0, 0, width, height);
		viewWidth = width;
		viewHeight = height;
	}

	@Override
	public void onDrawFrame(GL10 unused) {
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		// Latches the newest camera frame; getTransformMatrix then gives that frame's texture
		// transform.
		glSurfaceTexture.updateTexImage();
		glSurfaceTexture.getTransformMatrix(stMatrix);
		GLES20.glUseProgram(program);
		updateTexCoords();
		bindAttribute("aPos", positions);
		bindAttribute("aTex", texCoords);
		GLES20.glUniformMatrix4fv(uniform("uST"), 1, false, stMatrix, 0);
		GLES20.glUniform2f(uniform("uView"), viewWidth, viewHeight);
		// The visible part shrinks with the covers: at 4:3 on a 320x470 screen its height is
		// viewHeight * 424 / 470.
		GLES20.glUniform2f(uniform("uVisible"), viewWidth, (float) viewHeight * visibleHeight() / screenHeight);
		// The 4x5 colour matrix, row by row, becomes a column-major mat4 and an offset in 0..1.
		float[] m = FilterSettings.getColorMatrix(FilterSettings.getFilter());
		// Copies the first four columns, alpha row included, transposed to column-major since
		// transpose is passed as false.
		for (int row = 0; row < 4; row++) {
			for (int col = 0; col < 4; col++) {
				color[col * 4 + row] = m[row * 5 + col];
			}
		}
		GLES20.glUniformMatrix4fv(uniform("uColor"), 1, false, color, 0);
		// The fifth column holds offsets in 0..255, and /255 brings them to shader range, so
		// bright's 40 becomes about 0.157.
		GLES20.glUniform4f(uniform("uOffset"), m[4] / 255, m[9] / 255, m[14] / 255, m[19] / 255);
		GLES20.glUniform1f(uniform("uVignette"),
				FilterSettings.isVignetteOn() ? FilterSettings.VIGNETTE_DARKNESS : 0);
		GLES20.glUniform1f(uniform("uBlur"),
				FilterSettings.isLensBlurOn() ? FilterSettings.getBlurRadius() : 0);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glUniform1i(uniform("uTexture"), 0);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	}

	/**
	 * Maps each corner of the view to the camera image: the preview fills the view, cropped to its
	 * aspect, turned by the sensor's orientation and mirrored for the front camera.
	 */
	private void updateTexCoords() {
		boolean turned = sensorOrientation % 180 != 0;
		float previewAspect = turned ? (float) previewHeight / previewWidth : (float) previewWidth / previewHeight;
		float viewAspect = (float) viewWidth / viewHeight;
		// With the sensor at 90 or 270 the sides swap, so a 640x480 preview has aspect 0.75.
		// Against a 320x470 view (about 0.68) only x shrinks, to about 0.91, sampling a centred
		// window that fills the view.
		float scaleX = previewAspect > viewAspect ? viewAspect / previewAspect : 1;
		float scaleY = previewAspect > viewAspect ? 1 : previewAspect / viewAspect;
		double angle = Math.toRadians(sensorOrientation);
		float cos = (float) Math.cos(angle), sin = (float) Math.sin(angle);
		for (int i = 0; i < 4; i++) {
			// Negating x for the front camera mirrors the preview.
			float x = positions.get(i * 2) * scaleX * (frontFacing ? -1 : 1);
			float y = positions.get(i * 2 + 1) * scaleY;
			// Rotates by the sensor angle and maps -1..1 to 0..1: at 90 degrees the corner (-1,
			// -1) goes to (1, -1), which is texture (1, 0), and uST applies on top.
			texCoords.put(i * 2, (x * cos - y * sin) / 2 + 0.5f);
			texCoords.put(i * 2 + 1, (x * sin + y * cos) / 2 + 0.5f);
		}
	}

	private int uniform(String name) {
		return GLES20.glGetUniformLocation(program, name);
	}

	private void bindAttribute(String name, FloatBuffer values) {
		int location = GLES20.glGetAttribLocation(program, name);
		// Rewound since glVertexAttribPointer reads from the buffer's current position.
		values.position(0);
		GLES20.glEnableVertexAttribArray(location);
		GLES20.glVertexAttribPointer(location, 2, GLES20.GL_FLOAT, false, 0, values);
	}

	@Override
	public void onFrameAvailable(SurfaceTexture texture) {
		surfaceView.requestRender();
	}

	private static FloatBuffer floats(float[] values) {
		// Direct and in native order, as GLES20 needs for client-side arrays.
		FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		buffer.put(values).position(0);
		return buffer;
	}
}
