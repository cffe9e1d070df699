/*
 * Makes a new empty .jpg in the public DCIM/Camera folder, named from the current time, or returns
 * null when the folder or file can't be made.
 */
package net.prisario.render.storage;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileHelper {
	/** A new, uniquely named .jpg file in DCIM/Camera, or null when it cannot be made. */
	public static File createPictureFile() {
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
		if (!dir.isDirectory() && !dir.mkdirs()) {
			return null;
		}
		String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		try {
			// createNewFile returns false for a taken name, so a second shot in the same second
			// gets _1, then _2.
			for (int i = 0;; i++) {
				File file = new File(dir, name + (i == 0 ? "" : "_" + i) + ".jpg");
				if (file.createNewFile()) {
					return file;
				}
			}
		} catch (IOException e) {
			return null;
		}
	}
}
