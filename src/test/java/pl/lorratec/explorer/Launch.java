/*
 * Launches the app rather than asserting anything. When the property is given, it points
 * Robolectric's external storage at that folder, starts the main activity and lets it settle for
 * three seconds. It then draws the window, plus any dialog still showing, into one bitmap and
 * writes that as a PNG. The dialog's decor is drawn centred by translating the canvas by half the
 * size difference.
 */
package pl.lorratec.explorer;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the app under Robolectric (its host here): `mvn -q test -Dtest=Launch`. The system property
 * external.storage names the folder that stands for the device's external storage. Writes
 * target/screenshots/main.png and prints what each panel lists.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void launch() throws Exception {
		String storage = System.getProperty("external.storage");
		if (storage != null)
			ShadowEnvironment.setExternalStorageDirectory(new File(storage).getAbsoluteFile().toPath());
		System.out.println("external storage: " + Environment.getExternalStorageDirectory());
		SolidExplorer activity = Robolectric.buildActivity(SolidExplorer.class).setup().get();
		Screens.settle(activity, 3000);
		View screen = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size. The class's native graphics mode makes
		// the draw calls produce actual pixels.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		screen.draw(canvas);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			View top = dialog.getWindow().getDecorView();
			// For example, a 480 x 800 screen with a 400 x 300 dialog translates the canvas by 40
			// and 250.
			canvas.translate((screen.getWidth() - top.getWidth()) / 2f, (screen.getHeight() - top.getHeight()) / 2f);
			top.draw(canvas);
		}
		File out = new File("target/screenshots/main.png");
		out.getParentFile().mkdirs();
		FileOutputStream stream = new FileOutputStream(out);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		stream.close();
		System.out.println("screenshot: " + out.getAbsolutePath());
		for (int panel = 0; panel < 2; panel++)
			System.out.println("panel " + panel + ": " + Screens.listing(activity, panel));
	}
}
