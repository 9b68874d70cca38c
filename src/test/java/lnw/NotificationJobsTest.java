/*
 * Robolectric tests of the message-polling job that runs while a user is logged in. The job is
 * scheduled through AlarmManager, and runScheduledJob takes the next alarm's saved intent and
 * starts LnwNewNotificationService from it, as the system does when the alarm fires. Between runs
 * the tests read the session cookie and last_msg_time stored in the preferences file named by
 * LoginPreferenceType's Class.toString(). Notifications are checked through the
 * NotificationManager shadow. A test passes when a run posts or skips its notification, stops
 * itself, and sets or clears the next alarm as expected.
 */
package lnw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import lnw.lnwshoplib.LnwApplication;
import lnw.lnwshoplib.MainActivity;
import lnw.lnwshoplib.MeMessageView;
import lnw.lnwshoplib.R;
import lnw.lnwshoplib.datatype.LoginPreferenceType;
import mike.utils.LnwNewNotificationService;

@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest {

	MainActivity main;
	LnwApplication app;
	NotificationManager notes;

	@Before
	public void setUp() {
		StandInServer.reset();
		MainActivity.searchFlag = false;
		main = AppRun.start();
		app = (LnwApplication) main.getApplication();
		notes = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	/** Runs the job whose alarm is set, as Android starts its service when the alarm goes off. */
	LnwNewNotificationService runScheduledJob() {
		// getNextScheduledAlarm removes the alarm from the shadow's list, whereas
		// peekNextScheduledAlarm leaves it; so each run uses up its own alarm, and a later peek
		// sees only an alarm the job set.
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
		assertTrue("no job scheduled", alarm != null);
		Intent start = shadowOf(alarm.operation).getSavedIntent();
		// startCommand(0, 1) passes flags 0 and start id 1, the same call the system makes for a
		// first start.
		LnwNewNotificationService job = Robolectric.buildService(LnwNewNotificationService.class, start).create().startCommand(0, 1).get();
		AppRun.settle();
		return job;
	}

	String storedCookie() {
		// The file name is Class.toString() of LoginPreferenceType, which includes the "class "
		// prefix.
		return app.getSharedPreferences(LoginPreferenceType.class.toString(), Context.MODE_PRIVATE).getString("cookie", null);
	}

	Notification only() {
		// Fails unless exactly one notification is posted, so a second notification from the same
		// run is caught as well.
		assertEquals(1, shadowOf(notes).getAllNotifications().size());
		return shadowOf(notes).getAllNotifications().get(0);
	}

	@Test
	public void newMessagesRaiseANotificationThatOpensTheMessages() throws Exception {
		AppRun.login(main);
		runScheduledJob();
		Notification n = only();
		// The title carries the count of new messages, three on the first poll, and the first
		// inbox line keeps the [b] markup as the server sends it.
		assertEquals("คุณมี 3 ข้อความใหม่", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("[b]Shop Sample[/b] replied to your topic [b]Which size for a 4 year old?[/b]", n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)[0].toString());

		MeMessageView messages = AppRun.launch(shadowOf(n.contentIntent).getSavedIntent());
		// The messages screen opened by the content intent shows the same line with the markup
		// removed.
		assertTrue(AppRun.screen(messages), AppRun.texts(messages.getWindow().getDecorView()).contains("Shop Sample replied to your topic Which size for a 4 year old?"));

		// dismissing marks them seen: the next run finds nothing new
		n.deleteIntent.send();
		AppRun.settle();
		assertEquals(43, app.getSharedPreferences(LoginPreferenceType.class.toString(), Context.MODE_PRIVATE).getLong("last_msg_time", 0));
		// Clearing the posted notifications means the emptiness check below sees only what the
		// next run posts.
		notes.cancelAll();
		runScheduledJob();
		assertTrue(shadowOf(notes).getAllNotifications().isEmpty());

		// a message the shop sends later raises a new notification
		HttpURLConnection c = (HttpURLConnection) new URL("https://www.shop-sample.example/json/send_message").openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write("name=Somchai&telno=0812223333&email=somchai%40mail.test&subject=Gift+wrap&message=Please+wrap+it".getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, c.getResponseCode());
		runScheduledJob();
		assertEquals("คุณมี 1 ข้อความใหม่", only().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
	}

	@Test
	public void eachRunEndsItsJobAndTheNextComesWithinAnHour() {
		AppRun.login(main);
		for (int run = 0; run < 6; run++) { // the first finds the messages, the others nothing new
			assertTrue("run " + run + " left its job running", shadowOf(runScheduledJob()).isStoppedBySelf());
			// The delay is measured against elapsedRealtime, so the next alarm's trigger time must
			// be on that clock; 3600 * 1000L is one hour in milliseconds.
			long wait = alarms().peekNextScheduledAlarm().getTriggerAtMs() - SystemClock.elapsedRealtime();
			assertTrue("next run in " + wait + " ms", wait <= 3600 * 1000L);
		}
	}

	@Test
	public void failedRunsKeepPollingUntilFiveInARowEndIt() {
		AppRun.login(main);
		AppRun.failing("", () -> runScheduledJob()); // no reply
		// One unanswered run keeps both the stored cookie and the next alarm.
		assertEquals(AppRun.SESSION, storedCookie());
		assertTrue("no run after an unanswered one", alarms().peekNextScheduledAlarm() != null);

		// the server no longer takes the login: four more failures in a row end polling
		app.getSharedPreferences(LoginPreferenceType.class.toString(), Context.MODE_PRIVATE).edit().putString("cookie", "expired-session").commit();
		// These three runs, added to the unanswered one, make four failures in a row, and the
		// cookie is still stored; the fifth run below clears it and schedules nothing more.
		for (int run = 0; run < 3; run++) runScheduledJob();
		assertEquals("expired-session", storedCookie());
		runScheduledJob();
		assertNull(storedCookie());
		assertNull(alarms().peekNextScheduledAlarm());
		assertTrue(shadowOf(notes).getAllNotifications().isEmpty());
	}

	@Test
	public void theJobRunsOnlyWhileLoggedIn() {
		assertNull("no job before a login", alarms().peekNextScheduledAlarm());

		// a login kept from the last run schedules it at start
		app.loginStatus = true;
		app.lnwCookie = AppRun.SESSION;
		app.getSharedPreferences(LoginPreferenceType.class.toString(), Context.MODE_PRIVATE).edit().putString("cookie", AppRun.SESSION).commit();
		main = AppRun.launch(new Intent(app, MainActivity.class));
		assertTrue(alarms().peekNextScheduledAlarm() != null);

		// logging out on the account page stops it
		main.findViewById(R.id.tab_account).performClick();
		AppRun.settle();
		main.findViewById(R.id.me_login).performClick();
		AppRun.settle();
		assertFalse(app.loginStatus);
		assertNull(app.lnwCookie);
		assertNull(alarms().peekNextScheduledAlarm());
	}

	@Test
	public void aJobWithoutACookieShowsNothingAndStops() {
		AppRun.login(main);
		// Putting null for a key in SharedPreferences removes it, so the job finds no cookie at
		// all.
		app.getSharedPreferences(LoginPreferenceType.class.toString(), Context.MODE_PRIVATE).edit().putString("cookie", null).commit();
		runScheduledJob();
		assertTrue(shadowOf(notes).getAllNotifications().isEmpty());
		assertNull(alarms().peekNextScheduledAlarm());
	}
}
