package lnw;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): Robolectric creates the Application from the manifest, this
 * launches the manifest's launcher activity and then what it hands on to, and prints the texts on
 * each screen and writes a PNG of it to target/. Not part of the test suite (no "Test" suffix).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		AppRun.begin();
		Context app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity splash = AppRun.launch(launcher);
		show("splash", splash);
		Activity main = null;
		for (int i = 0; i < 300 && main == null; i++) {
			AppRun.waitFor(20);
			Intent next = org.robolectric.Shadows.shadowOf(splash).getNextStartedActivity();
			if (next != null) main = AppRun.launch(next);
		}
		if (main == null) throw new AssertionError("the splash did not hand on");
		AppRun.waitFor(1500);
		show("main", main);
	}

	static void show(String name, Activity a) throws Exception {
		View root = a.getWindow().getDecorView();
		System.out.println("== " + name + " (" + a.getClass().getName() + ", title: " + a.getTitle() + ")");
		for (String t : AppRun.texts(root)) System.out.println("   " + t);
		Bitmap bmp = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		File f = new File("target/start-" + name + ".png");
		try (FileOutputStream out = new FileOutputStream(f)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("   screen: " + f.getAbsolutePath());
	}
}
