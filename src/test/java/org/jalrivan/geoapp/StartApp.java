/*
 * Launches MainActivity under Robolectric and starts the local server through AppDriver only if a
 * version request to AppDriver.url() fails. It then prints the window title, each action-bar tab
 * with the selected one starred, the rows AppDriver reads from the activity and the title of any
 * showing dialog. It saves the drawn screen as target/screen.png and stops the server.
 */
package org.jalrivan.geoapp;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.ActionBar;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app under Robolectric, its host here, with the server stand-in from stubs/
 * unless a server already answers at service_Url. Run it with mvn -q test -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		try {
			new URL(AppDriver.url() + "/api/version/GetVersionStatus/1.0").openStream().close();
		} catch (Exception e) {
			AppDriver.startServer("1.0");
		}
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// lets the version check answer
		Thread.sleep(1000);
		// Runs the main-looper tasks queued during the pause, such as handling the version answer,
		// so the printed screen reflects them.
		shadowOf(Looper.getMainLooper()).idle();

		ActionBar bar = activity.getSupportActionBar();
		System.out.println("Title: " + activity.getTitle());
		for (int i = 0; i < bar.getTabCount(); i++) {
			System.out.println((bar.getSelectedTab() == bar.getTabAt(i) ? "Tab*: " : "Tab:  ")
					+ bar.getTabAt(i).getText());
		}
		for (String row : AppDriver.rows(activity)) {
			System.out.println("  " + row);
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog: " + shadowOf(dialog).getTitle());
		}
		View screen = activity.getWindow().getDecorView();
		// setup() has laid out the decor view, so its width and height size the bitmap, and the
		// native graphics mode lets draw() paint real pixels into it.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
				Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/screen.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen: target/screen.png");
		AppDriver.stopServer();
	}
}
