package net.prisario.render.camera;

/** The device's back and front camera ids, -1 where there is none. */
public class CameraIds {
	/**
	 * Static. Each CameraController sets both ids again from the device.
	 */
	public static int backCameraId = -1;
	public static int frontCameraId = -1;
}
