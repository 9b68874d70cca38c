package lnw;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Test support: runs the app's screens under Robolectric against the stand-in server.
 * mikeHTTP's AsyncTasks run at once on the calling thread, so a screen's loads finish when the
 * main looper is idle.
 */
public final class AppRun {

	private AppRun() {}

	/** Starts the stand-in server if needed and makes the app's AsyncTasks run synchronously. */
	public static void begin() {
		StandInServer.ensureRunning();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/**
	 * Runs r with the app's requests whose URL contains part (none if null, all if "") failing, as on
	 * a dropped connection: they go to a proxy that refuses them. The others go on as before.
	 * Returns the URLs asked for meanwhile.
	 */
	public static List<String> failing(String part, Runnable r) {
		ProxySelector before = ProxySelector.getDefault();
		List<String> asked = new CopyOnWriteArrayList<>();
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI u) {
				asked.add(u.toString());
				if (part != null && u.toString().contains(part)) return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
				return before.select(u);
			}

			@Override
			public void connectFailed(URI u, SocketAddress a, IOException e) {
				before.connectFailed(u, a, e);
			}
		});
		try {
			r.run();
		} finally {
			ProxySelector.setDefault(before);
		}
		return asked;
	}

	/**
	 * The app as a user finds it after the splash: the splash has loaded the shop's info, and the
	 * main screen (its tabs) is open.
	 */
	public static lnw.lnwshoplib.MainActivity start() {
		begin();
		android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
		Activity splash = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		// the splash hands on from its timer thread within two seconds
		Intent main = null;
		for (int i = 0; i < 300 && main == null; i++) {
			waitFor(10);
			main = shadowOf(splash).getNextStartedActivity();
		}
		if (main == null) throw new AssertionError("the splash did not open the main screen");
		return launch(main);
	}

	/** Signs in as the stand-in's demo user through the app's own session rules, profile loaded. */
	public static void login(Activity act) {
		lnw.lnwshoplib.LnwApplication app = (lnw.lnwshoplib.LnwApplication) act.getApplication();
		mike.utils.MikeUtils.setLoginStatus(app, act, true, SESSION);
		mike.utils.MikeUtils.loadUserProfile(act, null);
		settle();
		if (app.userData == null) throw new AssertionError("the demo user's profile did not load");
	}

	/** A session of the demo user that the stand-in's data file holds. */
	public static final String SESSION = "0a7c5e2f9b3d4c1e8f6a2b4c6d8e0f17";

	/** Runs everything posted to the main looper, including the callbacks of finished loads. */
	public static void settle() {
		for (int i = 0; i < 5; i++) {
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Waits on real time (the splash's timer, Glide), running the main looper meanwhile. */
	public static void waitFor(long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			settle();
			try { Thread.sleep(20); } catch (InterruptedException e) { return; }
		}
		settle();
	}

	/** Launches the activity an intent names, as Android would on startActivity. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T launch(Intent intent) {
		try {
			Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
			T act = Robolectric.buildActivity(c, intent).setup().get();
			settle();
			return act;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The next activity the given one started, launched. */
	public static <T extends Activity> T next(Activity from) {
		Intent i = shadowOf(from).getNextStartedActivity();
		if (i == null) throw new AssertionError("nothing was started from " + from);
		return launch(i);
	}

	/** The texts of every shown TextView under the root, in layout order. */
	public static List<String> texts(View root) {
		List<String> out = new ArrayList<>();
		collect(root, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v == null || v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.toString().trim().length() > 0) out.add(t.toString().trim());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
		}
	}

	/** The texts shown on the activity's screen. */
	public static List<String> texts(Activity a) {
		return texts(a.getWindow().getDecorView());
	}

	public static String screen(Activity a) {
		return String.join(" | ", texts(a));
	}

	/** Lays the list out on a tall screen, so that its rows exist as views. */
	public static void layOut(ListView l) {
		l.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
		l.layout(0, 0, 480, 8000);
	}
}
