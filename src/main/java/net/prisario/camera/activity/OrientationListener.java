package net.prisario.camera.activity;

import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.Sensor;
import android.os.Handler;

/**
 * Works out the device's angle from the accelerometer, 0 to 359 degrees, 0 upright and growing
 * clockwise, and sends it to the handler as message 888 with the angle in arg1.
 */
public class OrientationListener implements SensorEventListener {
	private final Handler handler;

	public OrientationListener(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0], y = event.values[1], z = event.values[2];
		// Lying flat, the device has no up.
		if ((x * x + y * y) * 4 < z * z) {
			return;
		}
		// Upright, with gravity on +y, gives 90 - 90 = 0. With gravity on -x it gives 90 -
		// atan2(0, 9.8) = 90.
		int angle = 90 - Math.round((float) Math.toDegrees(Math.atan2(y, -x)));
		// Java's % keeps the sign, so -90 needs the added 360 to become 270.
		handler.obtainMessage(888, (angle % 360 + 360) % 360, 0).sendToTarget();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
