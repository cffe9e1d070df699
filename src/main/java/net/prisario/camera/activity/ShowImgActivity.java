/*
 * Displays the picture just taken, preferring the bitmap held in BitmapCache under "bitmap" over
 * decoding the file named by the intent's filePath extra.
 */
package net.prisario.camera.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import com.camera.huawei.placa.R;

import net.prisario.render.camera.BitmapCache;

/** Shows the picture just taken, full screen. */
public class ShowImgActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_img);
		Bitmap bitmap = BitmapCache.get("bitmap");
		String filePath = getIntent().getStringExtra("filePath");
		// The file is read only when nothing is cached; with neither, the view is given null.
		if (bitmap == null && filePath != null) {
			bitmap = BitmapFactory.decodeFile(filePath);
		}
		((ImageView) findViewById(R.id.iv_show_img)).setImageBitmap(bitmap);
	}
}
