/*
 * Robolectric tests that drive the account tab's flows through the app's real screens against the
 * HTTP server that StandInServer resets. They cover login on the web page and through the Facebook
 * SDK, logout, shared-text handling, viewed-product history with the move of old serialized files
 * into the database, and the message list. setUp gives each test a fresh server state and an open
 * main screen. Tests reach a screen by clicking an account row with accountRow and launching
 * whatever was started with AppRun.next. AppRun.settle or waitFor runs the main looper so that
 * loads and their callbacks finish before the assertions read state.
 */
package lnw;

import static lnw.AppRun.layOut;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import androidx.test.platform.app.InstrumentationRegistry;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import lnw.lnwshoplib.AccountInfoView;
import lnw.lnwshoplib.HistoryView;
import lnw.lnwshoplib.LnwApplication;
import lnw.lnwshoplib.LnwBrowserView;
import lnw.lnwshoplib.LoginView;
import lnw.lnwshoplib.MainActivity;
import lnw.lnwshoplib.MeMessageView;
import lnw.lnwshoplib.MsgReceiver;
import lnw.lnwshoplib.ProductView;
import lnw.lnwshoplib.R;
import lnw.lnwshoplib.TopicAndComment;
import lnw.lnwshoplib.datatype.LoginPreferenceType;
import lnw.lnwshoplib.datatype.ProductData2;
import lnw.lnwshop.datatype.ProductData;
import lnw.lnwshop.datatype.ShopData;
import mike.utils.MikeUtils;
import mike.utils.SaveSerialToFile;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	MainActivity main;
	LnwApplication app;

	@Before
	public void setUp() {
		StandInServer.reset();
		// Resets the static flag before the main screen is created, so a value set elsewhere does
		// not carry into this test's start.
		MainActivity.searchFlag = false;
		main = AppRun.start();
		app = (LnwApplication) main.getApplication();
		// Drains every intent queued at startup, so the first AppRun.next in a test gets the
		// screen that the test itself opened.
		while (shadowOf(main).getNextStartedActivity() != null) { /* the permission request */ }
	}

	void accountRow(int id) {
		// The account tab is shown first so that the row id is found in its fragment. Settling
		// after each click lets the fragment and any started activity exist before the caller
		// looks for them.
		main.findViewById(R.id.tab_account).performClick();
		AppRun.settle();
		main.findViewById(id).performClick();
		AppRun.settle();
	}

	/** What the browser does with the login page: follows it to the form and submits it; the answer's redirect. */
	static String submitLoginPage(String url, String user, String password) throws Exception {
		HttpURLConnection get = (HttpURLConnection) new URL(url).openConnection();
		String page = new String(get.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// The page's form carries a continue_url field that must be sent back with the
		// credentials. The assertion message is the whole page, to show what came instead.
		Matcher cont = Pattern.compile("name=\"continue_url\" value=\"([^\"]*)\"").matcher(page);
		assertTrue(page, cont.find());
		HttpURLConnection post = (HttpURLConnection) new URL("https://accounts.example/3/login").openConnection();
		// Redirects are not followed, so the answer's own Location header can be read. A refused
		// login gives no Location, so the method returns null, as the first test expects.
		post.setInstanceFollowRedirects(false);
		post.setDoOutput(true);
		try (OutputStream out = post.getOutputStream()) {
			out.write(("username=" + user + "&password=" + password + "&continue_url=" + URLEncoder.encode(cont.group(1), "UTF-8")).getBytes(StandardCharsets.UTF_8));
		}
		// Sends the request and waits for the status; the headers are read only after this call.
		post.getResponseCode();
		return post.getHeaderField("Location");
	}

	LoginView openLogin() {
		accountRow(R.id.me_login);
		return AppRun.next(main);
	}

	@Test
	public void logInOnTheWebPageSeeTheProfileAndLogOut() throws Exception {
		LoginView login = openLogin();
		login.findViewById(R.id.login_lnw_button).performClick();
		LnwBrowserView browser = AppRun.next(login);
		String page = browser.getIntent().getStringExtra("urlString");
		assertNull("a wrong password is refused", submitLoginPage(page, "somchai", "nope"));

		String back = submitLoginPage(page, "somchai", "shop1234");
		WebView web = (WebView) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
		// Hands the redirect to the browser's WebViewClient as if the page had navigated there.
		// This is how the browser screen takes up the session and closes.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, back);
		assertTrue(browser.isFinishing());
		assertTrue(app.loginStatus);
		// 9 is the length of "_lnwaccs=". For a URL ending in "?_lnwaccs=abc", the stored cookie
		// must be "abc". The preference file is named by LoginPreferenceType's class string.
		assertEquals(back.substring(back.indexOf("_lnwaccs=") + 9), app.getSharedPreferences(LoginPreferenceType.class.toString(), Context.MODE_PRIVATE).getString("cookie", null));

		// back on the login screen the profile loads and the screen closes
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(login);
		AppRun.settle();
		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals("Somchai", app.userData.name);

		// Resumes the fragment tagged Account so that it reflects the new login before its rows
		// are clicked again.
		main.getSupportFragmentManager().findFragmentByTag("Account").onResume();
		accountRow(R.id.me_profile);
		AccountInfoView info = AppRun.next(main);
		assertTrue(AppRun.screen(info), AppRun.texts(info.getWindow().getDecorView()).containsAll(Arrays.asList("Somchai", "somchai@mail.test", "0812223333")));

		// While logged in, the login row logs out. The assertions below check that the status, the
		// user data and the stored cookie are all cleared.
		accountRow(R.id.me_login);
		assertFalse(app.loginStatus);
		assertNull(app.userData);
		assertNull(app.getSharedPreferences(LoginPreferenceType.class.toString(), Context.MODE_PRIVATE).getString("cookie", null));
		accountRow(R.id.me_profile);
		AccountInfoView none = AppRun.next(main);
		// With no user data, the profile screen finishes at once and shows the toast.
		assertTrue(none.isFinishing());
		assertEquals("fail to read user data", ShadowToast.getTextOfLatestToast());
	}

	/** Hands the Facebook login screen's answer back to LoginView, as the SDK's FacebookActivity does. */
	void facebookAnswers(LoginView login, String token) {
		login.findViewById(R.id.login_facebook_button).performClick();
		ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
		assertEquals(FacebookActivity.class.getName(), started.intent.getComponent().getClassName());
		// Reuses the login request that LoginView put into the intent, so the built result answers
		// that same request.
		Parcelable request = started.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
		// The token expires 3600000 ms, one hour, from now, so it is still valid when LoginView
		// reads it.
		AccessToken access = new AccessToken(token, login.getString(R.string.facebook_app_id), "1001", Arrays.asList("public_profile", "email"), null, null,
				AccessTokenSource.FACEBOOK_APPLICATION_WEB, new Date(System.currentTimeMillis() + 3600000), null, null);
		// Builds the result object that the SDK's login screen returns, by reflection on
		// LoginClient.Result, from the request and the token.
		Object result = ReflectionHelpers.callStaticMethod(classOf("com.facebook.login.LoginClient$Result"), "createTokenResult", ClassParameter.from(request.getClass(), request), ClassParameter.from(AccessToken.class, access));
		// Passes back the request code LoginView used, so that its result handling takes the
		// answer as the Facebook login's.
		login.onActivityResult(started.requestCode, Activity.RESULT_OK, new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) result));
		AppRun.settle();
	}

	static Class<?> classOf(String name) {
		// Turns a missing class into an AssertionError, so callers fail the test without declaring
		// a checked exception.
		try { return Class.forName(name); } catch (ClassNotFoundException e) { throw new AssertionError(e); }
	}

	@Test
	public void logInWithFacebookAndSignUp() {
		LoginView refused = openLogin();
		// A token the server links to no shop account ends in an alert dialog and leaves the user
		// logged out.
		facebookAnswers(refused, "fb-token-unknown");
		assertEquals("This Facebook account is not linked to a shop account.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(app.loginStatus);

		LoginView login = openLogin();
		facebookAnswers(login, "fb-token-somchai");
		assertTrue(app.loginStatus);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals(app.lnwCookie, shadowOf(login).getResultIntent().getStringExtra("cookie"));
		assertTrue(login.isFinishing());
		assertEquals("Somchai", app.userData.name);

		// RoboMenu lets the options menu be built and its first item selected without a real
		// toolbar. That item opens the sign-up URL as an ACTION_VIEW intent.
		RoboMenu menu = new RoboMenu(login);
		login.onCreateOptionsMenu(menu);
		login.onOptionsItemSelected(menu.getItem(0));
		Intent signUp = shadowOf(login).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, signUp.getAction());
		assertEquals(login.getString(R.string.url_lnw_signup), signUp.getDataString());
	}

	static Intent shared(String text) {
		Intent i = new Intent(Intent.ACTION_SEND).setType("text/plain");
		// With null text, EXTRA_TEXT is left out entirely, so MsgReceiver sees a share with no
		// text at all.
		return text == null ? i : i.putExtra(Intent.EXTRA_TEXT, text);
	}

	@Test
	public void sharedTextLogsInOrOpensTheLink() {
		MsgReceiver none = AppRun.launch(shared(null).setClass(app, MsgReceiver.class));
		assertNull(shadowOf(none).getNextStartedActivity());

		// Text prefixed with current_url= and pointing at a product page opens ProductView on that
		// product.
		MsgReceiver product = AppRun.launch(shared("current_url=https://www.shop-sample.example/product/103").setClass(app, MsgReceiver.class));
		ProductView pv = AppRun.next(product);
		assertTrue(AppRun.screen(pv), AppRun.texts(pv.getWindow().getDecorView()).contains("Wooden Train"));

		MsgReceiver page = AppRun.launch(shared("https://blog.example/welcome").setClass(app, MsgReceiver.class));
		Intent browser = shadowOf(page).getNextStartedActivity();
		assertEquals(LnwBrowserView.class.getName(), browser.getComponent().getClassName());
		assertEquals("an outside link gets no session", "https://blog.example/welcome", browser.getStringExtra("urlString"));
		MsgReceiver shop = AppRun.launch(shared("https://www.shop-sample.example/page?id=5").setClass(app, MsgReceiver.class));
		// A link on the shop's domain gets the session appended after its own query with '&'. Its
		// value is empty here because no one is logged in, and a time parameter follows.
		assertTrue(shadowOf(shop).getNextStartedActivity().getStringExtra("urlString").startsWith("https://www.shop-sample.example/page?id=5&_lnwaccs=&time="));

		// A session value the server does not accept leaves both the status and the cookie unset.
		AppRun.launch(shared("_lnwaccs=not-a-session").setClass(app, MsgReceiver.class));
		assertFalse("a value the server does not know is no login", app.loginStatus);
		assertNull(app.lnwCookie);
		AppRun.launch(shared("_lnwaccs=" + AppRun.SESSION).setClass(app, MsgReceiver.class));
		assertTrue(app.loginStatus);
		assertEquals(AppRun.SESSION, app.lnwCookie);
	}

	@Test
	public void historyListsOpensAndDeletesViewedProducts() {
		accountRow(R.id.me_history);
		AppRun.next(main);
		assertEquals("no product history", ShadowToast.getTextOfLatestToast());

		// Opening a product through a share records it in the viewed-product history.
		AppRun.next(AppRun.launch(shared("current_url=https://www.shop-sample.example/product/103").setClass(app, MsgReceiver.class)));
		accountRow(R.id.me_history);
		HistoryView history = AppRun.next(main);
		ListView list = history.findViewById(R.id.history_list);
		// The list must be laid out before its rows exist as child views that can be read or
		// clicked.
		layOut(list);
		assertTrue(AppRun.screen(history), AppRun.texts(list).contains("Wooden Train"));
		// The first product row comes right after any header views.
		View row = list.getChildAt(list.getHeaderViewsCount());
		row.performClick();
		assertEquals(ProductView.class.getName(), shadowOf(history).getNextStartedActivity().getComponent().getClassName());

		RoboMenu menu = new RoboMenu(history);
		history.onCreateOptionsMenu(menu);
		// Selects the first options item. After a new layout, the first row offers the delete
		// button that is clicked next.
		history.onOptionsItemSelected(menu.getItem(0));
		layOut(list);
		list.getChildAt(list.getHeaderViewsCount()).findViewById(R.id.history_product_delete).performClick();
		// The delete runs only after the confirmation dialog's positive button is pressed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.settle();
		layOut(list);
		assertFalse(AppRun.texts(list).contains("Wooden Train"));
		assertTrue(ProductData2.getProductFromHistory().isEmpty());
	}

	static void writeObject(File f, Object o) throws Exception {
		// Java serialization, the form in which the history code reads old files.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(f))) {
			out.writeObject(o);
		}
	}

	@Test
	public void oldHistoryFilesMoveIntoTheDatabase() throws Exception {
		// Old product files sit directly in this directory, and their shops sit in its shops
		// subfolder.
		File dir = new File(MikeUtils.getPaths(app, SaveSerialToFile.SerialMode.HistoryProduct));
		new File(dir, "shops").mkdirs();
		// a file of the old format: its shop has only a domain, so the shop's info is read first
		writeObject(new File(dir, "shops/s10001_1"), new ShopData("www.shop-sample.example"));
		ProductData old = new ProductData("103", null);
		old.shopID = "10001";
		old.productName = "Wooden Train";
		old.product_thumbnails = old.product_images = new String[0];
		writeObject(new File(dir, "p103_10001"), old);

		accountRow(R.id.me_history);
		HistoryView history = AppRun.next(main);
		// Gives the move real time to finish while the looper runs. The product file should then
		// be gone and its row in the database.
		AppRun.waitFor(300);
		assertFalse(new File(dir, "p103_10001").exists());
		assertEquals("10001", ProductData2.getProductFromHistory().get(0).shopId);
	}

	/** An old history file left empty (a write cut short) and read first does not keep the others out. */
	@Test
	public void aBrokenOldHistoryFileDoesNotStopTheOthers() throws Exception {
		File shops = new File(MikeUtils.getPaths(app, SaveSerialToFile.SerialMode.HistoryShop));
		ShopData shop = new ShopData("www.shop-sample.example");
		shop.shopID = "10001";
		writeObject(new File(shops, "s10001"), shop);
		// The good files are dated 1000 ms after the epoch, while the empty ones keep the current
		// time and so are the newer ones.
		new File(shops, "s10001").setLastModified(1000);
		new File(shops, "s10002").createNewFile();
		File dir = new File(MikeUtils.getPaths(app, SaveSerialToFile.SerialMode.HistoryProduct));
		new File(dir, "shops").mkdirs();
		writeObject(new File(dir, "shops/s10001_1"), new ShopData("www.shop-sample.example"));
		ProductData old = new ProductData("103", null);
		old.shopID = "10001";
		old.product_thumbnails = old.product_images = new String[0];
		writeObject(new File(dir, "p103_10001"), old);
		new File(dir, "p103_10001").setLastModified(1000);
		new File(dir, "p104_10001").createNewFile();

		// Opens and closes the history screen twice. The checks below therefore also cover a
		// second pass over what the first pass left.
		for (int i = 0; i < 2; i++) {
			accountRow(R.id.me_history);
			AppRun.next(main).finish();
			AppRun.waitFor(300);
		}
		assertFalse(new File(shops, "s10001").exists());
		// Exactly one shop row for 10001: moving the file does not add a second.
		assertEquals(1, ShopData.find(ShopData.class, "shop_id = ?", "10001").size());
		assertFalse(new File(dir, "p103_10001").exists());
		assertEquals("103", ProductData2.getProductFromHistory().get(0).productId);
	}

	/** Shop history keeps the newest thirty shops; older ones go, one saved without an id too. */
	@Test
	public void shopHistoryKeepsTheNewestThirty() throws Exception {
		for (int i = 0; i < 31; i++) {
			ShopData s = new ShopData("shop" + i + ".example");
			// The first shop has no id. Dates run 1000*(i+1) ms, so shop0 is the oldest at 1000
			// and shop30 the newest at 31000. Of the 31 shops, keeping the newest 30 drops shop0.
			s.shopID = i == 0 ? null : "2000" + i;
			s.historySaveDate = new Date(1000L * (i + 1));
			s.save();
		}
		// an old history file, so that opening the history reads the shops too
		ShopData file = new ShopData("www.shop-sample.example");
		file.shopID = "10001";
		writeObject(new File(MikeUtils.getPaths(app, SaveSerialToFile.SerialMode.HistoryShop), "s10001"), file);
		accountRow(R.id.me_history);
		AppRun.next(main);
		assertEquals(30, ShopData.getShopFromHistory().size());
		assertTrue(ShopData.find(ShopData.class, "shop_domain = ?", "shop0.example").isEmpty());
	}

	@Test
	public void historyStaysOnProductsWhenAnOldShopFileIsRead() throws Exception {
		// Records a viewed product before an old shop file is put in place.
		AppRun.next(AppRun.launch(shared("current_url=https://www.shop-sample.example/product/103").setClass(app, MsgReceiver.class)));
		ShopData shop = new ShopData("www.shop-sample.example");
		shop.shopID = "10001";
		writeObject(new File(MikeUtils.getPaths(app, SaveSerialToFile.SerialMode.HistoryShop), "s10001"), shop);
		accountRow(R.id.me_history);
		HistoryView history = AppRun.next(main);
		ListView list = history.findViewById(R.id.history_list);
		layOut(list);
		// The list still shows the product after the old shop file has been read.
		assertTrue(AppRun.screen(history), AppRun.texts(list).contains("Wooden Train"));
	}

	@Test
	public void messagesListAndOpenTheirTopics() throws Exception {
		MeMessageView loggedOut = AppRun.launch(new Intent(app, MeMessageView.class));
		// Opening messages while logged out shows the load-error toast.
		assertEquals("การโหลดข้อมูลผิดพลาด", ShadowToast.getTextOfLatestToast());
		loggedOut.finish();

		AppRun.login(main);
		MeMessageView messages = AppRun.launch(new Intent(app, MeMessageView.class));
		// Rows live in the refreshable ListView inside PullToRefreshListView. first is the index
		// of the first message row after the headers.
		ListView list = ((PullToRefreshListView) messages.findViewById(R.id.msg_list)).getRefreshableView();
		layOut(list);
		int first = list.getHeaderViewsCount();
		assertTrue(AppRun.screen(messages), AppRun.texts(list).contains("Shop Sample replied to your topic Which size for a 4 year old?"));
		list.performItemClick(list.getChildAt(first), first, 0);
		Intent topic = shadowOf(messages).getNextStartedActivity();
		assertEquals(TopicAndComment.class.getName(), topic.getComponent().getClassName());

		// a link to the shop gets the session after its own query; an outside link gets none
		assertEquals("http://www.shop-sample.example/order/1001?tab=status&_lnwaccs=" + AppRun.SESSION, openedLink(messages, list, "Shop Sample completed your order #1001").replaceAll("&time=\\d+$", ""));
		assertEquals("https://m.facebook.com/shopsample", openedLink(messages, list, "Shop Sample has new toys this week"));

		// a topic link given without its scheme opens the topic in its own shop
		JSONObject extra = app.msgs.getJSONObject(0).getJSONObject("extra");
		// Edits the first message held in app.msgs. The new MeMessageView launched below lists
		// this edited data.
		extra.put("url", extra.getString("url").replace("http://", ""));
		MeMessageView again = AppRun.launch(new Intent(app, MeMessageView.class));
		list = ((PullToRefreshListView) again.findViewById(R.id.msg_list)).getRefreshableView();
		layOut(list);
		list.performItemClick(list.getChildAt(first), first, 0);
		topic = shadowOf(again).getNextStartedActivity();
		// The topic screen gets its shop as a resource keyed by ShopData's class string, with the
		// domain taken from the link.
		assertEquals("www.shop-sample.example", ((ShopData) MikeUtils.getNewResource(topic, ShopData.class.toString())).shopDomain);
	}

	static String openedLink(Activity a, ListView list, String text) {
		// Clicks each shown row whose texts contain the given text, with its child index as the
		// position. This matches list positions because the list was laid out from the top.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (AppRun.texts(list.getChildAt(i)).contains(text)) list.performItemClick(list.getChildAt(i), i, 0);
		}
		// If no row matched, nothing was started and this line throws a NullPointerException,
		// failing the test.
		return shadowOf(a).getNextStartedActivity().getDataString();
	}

	@Test
	public void messagesOfAnExpiredLoginShowNone() {
		// Marks the app logged in with a session the server does not know. The list then shows its
		// empty-list text.
		MikeUtils.setLoginStatus(app, main, true, "expired-session");
		MeMessageView messages = AppRun.launch(new Intent(app, MeMessageView.class));
		ListView list = ((PullToRefreshListView) messages.findViewById(R.id.msg_list)).getRefreshableView();
		layOut(list);
		assertTrue(AppRun.screen(messages), AppRun.texts(list).contains("ยังไม่มีข้อความ"));
	}
}
