/*
 * Launches TapsumActivity under Robolectric with native graphics, prints every log line to
 * standard output, and saves a PNG of the whole window. The main looper is drained first, so
 * launch-time posts such as the ad's onAdLoaded are reflected. Native graphics mode is what gives
 * real pixels when the window draws into the Bitmap.
 */
package jp.valdefen.tapsum;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Robolectric stands as the Android host and launches TapsumActivity, prints the
 * stand-ins' log lines and writes the window to target/tapsum.png.
 * Run by name: mvn -B test -Dtest=TapsumStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TapsumStart {
	@Test
	public void start() throws Exception {
		// Set before setup so lines written during launch also print.
		ShadowLog.stream = System.out;
		TapsumActivity activity = Robolectric.buildActivity(TapsumActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The target folder must already exist, as it does after a Maven build.
		try (FileOutputStream out = new FileOutputStream("target/tapsum.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
