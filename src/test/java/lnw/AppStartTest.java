/*
 * Starts the app from the package's own launcher intent under Robolectric. It checks that the
 * first screen is the branded MainActivity with its banner image and that the shop's name is
 * loaded into the application. It then polls until that screen starts lnwshoplib's MainActivity. A
 * second launch, with the shop data still held, must start that screen at once, so a single
 * getNextStartedActivity is enough there.
 */
package lnw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import lnw.lnwshoplib.LnwApplication;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	/** J1: the launcher shows its banner, loads the shop's info and hands on to the main screen. */
	@Test
	public void splashLoadsShopAndOpensMainScreen() {
		AppRun.begin();
		LnwApplication app = (LnwApplication) RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity splash = AppRun.launch(launcher);

		assertEquals(lnw.jpkidshop.MainActivity.class, splash.getClass());
		ViewGroup content = splash.findViewById(android.R.id.content);
		// The banner is taken as the first child of the content view's first child, so any change
		// to that layout's nesting breaks this cast or this assertion.
		ImageView banner = (ImageView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
		assertEquals(lnw.jpkidshop.R.drawable.shops, shadowOf(banner.getDrawable()).getCreatedFromResId());
		assertEquals("Shop Sample", app.yourAppShopData.shopName);

		Intent next = null;
		// The loop makes at most 200 waits of 20 each and stops as soon as a started intent is
		// seen, so the test does not always wait the full time.
		for (int i = 0; i < 200 && next == null; i++) {
			AppRun.waitFor(20);
			next = shadowOf(splash).getNextStartedActivity();
		}
		assertNotNull("the splash hands on within its two seconds", next);
		assertEquals(lnw.lnwshoplib.MainActivity.class.getName(), next.getComponent().getClassName());

		// started again while the shop's info is still loaded, it hands on at once
		Activity again = AppRun.launch(launcher);
		next = shadowOf(again).getNextStartedActivity();
		assertNotNull("the splash hands on with the shop already loaded", next);
		assertEquals(lnw.lnwshoplib.MainActivity.class.getName(), next.getComponent().getClassName());
	}
}
