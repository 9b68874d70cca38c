/*
 * Robolectric tests that drive the app's product page and cart screens from the main screen
 * through the app's own activities and check what each screen shows. setUp resets StandInServer
 * and the static search flag, then starts MainActivity through AppRun. The helpers find views by
 * their shown text and tap them. An intent an activity started is launched with AppRun, and its
 * result is handed back with receiveResult, so the test plays Android's part in each activity
 * result. Tests that need a signed-in user either call AppRun.login first or tap as a guest and
 * then finish the login screen with logInFrom.
 */
package lnw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import lnw.lnwshoplib.CartAddressView;
import lnw.lnwshoplib.CartBasketView;
import lnw.lnwshoplib.CartCompleteView;
import lnw.lnwshoplib.CartSelectCouponView;
import lnw.lnwshoplib.CommentEdit;
import lnw.lnwshoplib.InformBankView;
import lnw.lnwshoplib.LnwApplication;
import lnw.lnwshoplib.LoginView;
import lnw.lnwshoplib.MainActivity;
import lnw.lnwshoplib.MsgReceiver;
import lnw.lnwshoplib.ProductImageFullView;
import lnw.lnwshoplib.ProductSubView;
import lnw.lnwshoplib.ProductView;
import lnw.lnwshoplib.R;
import mike.utils.MikeUtils;

/**
 * MainActivity.searchFlag is a static field, so setUp sets it back for every test instead of
 * relying on the freshly built activity to do so.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductCartJobsTest {

	/**
	 * The main screen each test starts from; product(), cartWithTheTrain() and several tests tap
	 * on it directly.
	 */
	MainActivity main;

	@Before
	public void setUp() {
		// The reset runs before AppRun.start, so whatever the starting app asks of StandInServer
		// meets the reset state and not the carts, posts or logins an earlier test left behind.
		StandInServer.reset();
		MainActivity.searchFlag = false;
		main = AppRun.start();
		// The loop body is empty because each getNextStartedActivity call removes one queued
		// intent. Draining them here means a test's later getNextStartedActivity returns an intent
		// its own taps caused.
		while (shadowOf(main).getNextStartedActivity() != null) { /* the permission request */ }
	}

	// ---------------------------------------------------------------- helpers

	static View find(View root, String text) {
		// A depth-first search that returns the first shown TextView whose trimmed text equals the
		// given text exactly. Buttons are TextViews too, so a button's label also matches. Hidden
		// views are skipped, so a copy of the same text on a page that is not shown is not found.
		if (root instanceof TextView && root.isShown() && text.equals(((TextView) root).getText().toString().trim())) return root;
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View v = find(((ViewGroup) root).getChildAt(i), text);
				if (v != null) return v;
			}
		}
		// No match gives null; tap turns that into an assertion failure that lists the screen's
		// texts.
		return null;
	}

	/** Taps v, or the nearest parent that takes taps. */
	static void click(View v) {
		while (!v.hasOnClickListeners()) v = (View) v.getParent();
		// Reached only once the climb above finds an ancestor with a click listener. If none has
		// one, the climb walks past the decor view and fails with a cast or null error, not an
		// assertion.
		v.performClick();
		// Each tap settles once here, so the tests can assert right after a click without waiting
		// themselves.
		AppRun.settle();
	}

	static void tap(Activity a, String text) {
		View v = find(a.getWindow().getDecorView(), text);
		// The failure message carries AppRun.screen(a), so a missing label shows what the screen
		// held instead.
		assertNotNull(text + " not on " + AppRun.screen(a), v);
		click(v);
	}

	/**
	 * Unlike the text form, this does not check that the view is shown, so it taps the first view
	 * with the id even when that view is hidden.
	 */
	static void tap(Activity a, int id) {
		click(a.findViewById(id));
	}

	static boolean shows(Activity a, String text) {
		// List contains compares whole entries, so "Robot Kit" matches only a text that is exactly
		// that and not one that merely contains it.
		return AppRun.texts(a.getWindow().getDecorView()).contains(text);
	}

	/**
	 * Opens a product of the shop from the main screen. Its loads answer after the screen is up (and
	 * its menu made), as over a network, not at once as AppRun's synchronous AsyncTasks would.
	 */
	ProductView product(String name) {
		// Collects the AsyncTasks the product screen starts while it is being opened.
		List<Runnable> loads = new ArrayList<>();
		// While this executor is in place, a started AsyncTask is only queued, so the ProductView
		// is created with its loads still pending.
		ShadowPausedAsyncTask.overrideExecutor(loads::add);
		tap(main, name);
		ProductView pv = AppRun.next(main);
		// The synchronous executor comes back before the queued loads run, so any task those loads
		// start in turn runs at once.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The loads run in the order they were started, now that the screen and its options menu
		// exist.
		for (Runnable r : loads) r.run();
		AppRun.waitFor(300);
		return pv;
	}

	/** Shows footer page 0 (overview), 1 (description) or 2 (reviews and questions). */
	static void page(ProductView pv, int i) {
		((ListView) pv.findViewById(R.id.product_list)).setSelection(1);
		// Scrolls the list to its second row, which the tests rely on to bring the footer pager
		// into place before its page is read.
		AppRun.settle();
		ViewPager footer = pv.findViewById(R.id.product_pager);
		// Only a different page is set; calling setCurrentItem with the page already shown would
		// send no page change, and the flag set below would stay set.
		if (footer.getCurrentItem() != i) {
			// as a tap on the page's tab does, without its smooth scroll (which never ends under Robolectric)
			ReflectionHelpers.setField(pv, "changePageFromClick", true);
			// false asks for an immediate jump rather than an animated scroll.
			footer.setCurrentItem(i, false);
		}
		AppRun.waitFor(300);
	}

	static String badge(Activity a) {
		// The cart count shown on the cart button; the checkout test expects "0" once the order is
		// placed.
		return ((TextView) a.findViewById(R.id.cart_button_amount)).getText().toString();
	}

	static void buy(ProductView pv) {
		// The options menu exists only as a shadow menu, not as views, so the Buy item is selected
		// by calling onOptionsItemSelected with it directly.
		pv.onOptionsItemSelected(shadowOf(pv).getOptionsMenu().findItem(R.id.product_available));
		AppRun.settle();
	}

	/** Logs in on the login screen that a guest's tap opened, as the web login ends there, and hands its answer back. */
	static void logInFrom(Activity a) {
		// The caller must not have drained started intents after the guest's tap, because the
		// login intent has to be the next one here.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(LoginView.class.getName(), i.getComponent().getClassName());
		// Marks the session as logged in before LoginView is launched, so the login screen finds
		// it and finishes at once, as the assertion below requires.
		MikeUtils.setLoginStatus((LnwApplication) a.getApplication(), a, true, AppRun.SESSION); // the login page's redirect
		LoginView login = AppRun.launch(i);
		assertTrue(login.isFinishing());
		// Hands LoginView's result code and intent to the screen that started it, which is how
		// that screen learns the login ended.
		shadowOf(a).receiveResult(i, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		AppRun.settle();
	}

	static AlertDialog alert() {
		// The latest AlertDialog of any kind. A caller reading it right after an action relies on
		// that action having shown one; otherwise it gets an older dialog.
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	static void answer(int button) {
		// Takes DialogInterface.BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL and settles
		// after the button's handler runs.
		alert().getButton(button).performClick();
		AppRun.settle();
	}

	// ---------------------------------------------------------------- product

	@Test
	public void productPageShowsItsDetailsAndStepsToTheNextProduct() {
		ProductView pv = product("Wooden Train");
		page(pv, 0);
		String s = AppRun.screen(pv);
		// The overview page shows the price, the product code, one attribute and the shop name
		// together.
		assertTrue(s, s.contains("390 ฿") && s.contains("รหัสสินค้า : TY-103") && s.contains("Age : 3+") && s.contains("Shop Sample"));
		ViewGroup relateds = pv.findViewById(R.id.product_relates);
		// Wooden Train has three related products in the footer row.
		assertEquals(3, relateds.getChildCount());
		click(relateds.getChildAt(0));
		// Tapping a related product opens another ProductView rather than reusing this one.
		assertEquals(ProductView.class.getName(), shadowOf(pv).getNextStartedActivity().getComponent().getClassName());
		assertTrue(shadowOf(pv).getOptionsMenu().findItem(R.id.product_available).isVisible());
		page(pv, 1);
		// The description page loads its HTML into a WebView, so the text is read from the
		// shadow's last loaded data and not from views.
		assertTrue(shadowOf((WebView) pv.findViewById(R.id.product_detail)).getLastLoadData().data.contains("Five wooden cars"));
		page(pv, 2);
		assertTrue(AppRun.screen(pv), shows(pv, "4.5 คะแนนจาก 2 ความเห็น") && shows(pv, "My son loves it."));
		// The next and previous buttons swap the product inside the same ProductView; the menu
		// item checked next reflects the new product.
		tap(pv, R.id.product_next);
		assertTrue(AppRun.screen(pv), shows(pv, "Robot Kit"));
		assertTrue(shadowOf(pv).getOptionsMenu().findItem(R.id.product_empty).isVisible());
		tap(pv, R.id.product_prev);
		assertTrue(AppRun.screen(pv), shows(pv, "Wooden Train"));
	}

	@Test
	public void productThatCannotLoadClosesItsLoadingDialog() {
		// a shared link to a shop whose server does not answer
		Intent link = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "current_url=https://www.closed-shop.example/product/7");
		// The link goes to MsgReceiver, which the test expects to open a ProductView; the dialog
		// check then covers the failed load.
		ProductView pv = AppRun.next(AppRun.launch(link.setClass(main, MsgReceiver.class)));
		assertTrue("the loading dialog is closed", !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void productScreenBroughtBackWithoutItsProductStaysUp() {
		tap(main, "Wooden Train");
		Intent i = shadowOf(main).getNextStartedActivity();
		((LnwApplication) main.getApplication()).activityResource.clear(); // as after the app's process ended
		ProductView pv = AppRun.launch(i);
		// The screen must stay open even though the product it was handed is gone.
		assertTrue(!pv.isFinishing());
	}

	@Test
	public void imagesOpenFullScreenAndReturnThePageSeen() {
		ProductView pv = product("Wooden Train");
		// FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>", so this
		// finds the fragment of the first main image.
		Fragment image = pv.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.product_main_images + ":0");
		// The image sits two levels down in the fragment's view; click climbs to whichever of its
		// ancestors takes taps.
		click(((ViewGroup) ((ViewGroup) image.getView()).getChildAt(0)).getChildAt(0));
		Intent i = shadowOf(pv).getNextStartedActivity();
		ProductImageFullView full = AppRun.launch(i);
		ViewPager pager = full.findViewById(R.id.product_full_pager);
		// The full-screen pager and its dots both hold all three images of Wooden Train.
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(3, ((ViewGroup) full.findViewById(R.id.product_dots)).getChildCount());
		assertTrue(shows(full, "Wooden Train"));
		pager.setCurrentItem(2);
		ImageViewTouch page = pager.findViewWithTag("image#2");
		// Waits up to 100 × 20 ms, that is two seconds, for the third image to be loaded into the
		// view.
		for (int k = 0; k < 100 && page.getDrawable() == null; k++) AppRun.waitFor(20);
		RectF shown = page.getBitmapRect();
		// The drawn bitmap must have a width and lie within the pager's left and right edges.
		assertTrue("page 3 draws its image inside itself: " + shown, shown.width() > 0 && shown.left >= 0 && shown.right <= pager.getWidth());
		// Going back sets RESULT_OK with the page being viewed, and the product page is expected
		// to return to that page.
		full.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(full).getResultCode());
		shadowOf(pv).receiveResult(i, Activity.RESULT_OK, shadowOf(full).getResultIntent());
		AppRun.settle();
		// Index 2 is the third image, the one shown when leaving the full-screen view.
		assertEquals(2, ((ViewPager) pv.findViewById(R.id.product_main_images)).getCurrentItem());
	}

	@Test
	public void variantsShowTheirDetailsAndGoIntoTheCart() {
		ProductView pv = product("Dino T-shirt");
		// Variant rows on the product page open ProductSubView on the tapped variant.
		tap(pv, "Dino T-shirt M");
		Intent i = shadowOf(pv).getNextStartedActivity();
		ProductSubView sub = AppRun.launch(i);
		AppRun.waitFor(300);
		ViewPager pager = sub.findViewById(R.id.product_sub_pager);
		// The fragment of the pager's current page, found by the FragmentPagerAdapter tag, so only
		// the shown variant's texts are checked.
		View page = sub.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + pager.getCurrentItem()).getView();
		String s = AppRun.texts(page).toString();
		assertTrue(s, s.contains("Dino T-shirt M") && s.contains("270 ฿") && s.contains("รหัสสินค้า : TS-101-M") && s.contains("Size : M"));
		// As a guest, the variant's cart button starts the login; logInFrom finishes it and the
		// add then goes through.
		click(page.findViewById(R.id.product_sub_cart_button));
		logInFrom(sub);
		assertEquals("1", badge(sub));
		// The variant page returns to the product page, which is expected to take its cart count
		// from the same cart.
		shadowOf(pv).receiveResult(i, Activity.RESULT_OK, null);
		AppRun.settle();
		assertEquals("1", badge(pv));
	}

	@Test
	public void shareGoesToEachServiceWithTheProductLink() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET); // granted at install on a device
		ProductView pv = product("Wooden Train");
		page(pv, 0);
		String link = "http://www.shop-sample.example/product/103";
		// Drains intents from opening the product, so the next intent read is the Facebook
		// share's.
		while (shadowOf(pv).getNextStartedActivity() != null) { /* earlier starts, not the share's */ }
		tap(pv, R.id.product_overview_facebook);
		Intent fb = shadowOf(pv).getNextStartedActivity(); // the SDK's hand-off; Facebook itself is not here
		assertEquals("com.facebook.FacebookActivity", fb.getComponent().getClassName());
		// The extras are read through their string form, which includes the shared link.
		assertTrue(String.valueOf(fb.getExtras()).contains("link=" + link));
		tap(pv, R.id.product_overview_twitter);
		// No Twitter app is installed in the test environment, so the app shows this toast instead
		// of starting one.
		assertEquals("twitter application not available", ShadowToast.getTextOfLatestToast());
		tap(pv, R.id.product_overview_email);
		Intent mail = shadowOf(pv).getNextStartedActivity();
		// Email sharing goes through a chooser; the link is the text of the intent it wraps.
		assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
		assertEquals(link, ((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
		tap(pv, R.id.product_overview_link);
		ClipboardManager cm = (ClipboardManager) pv.getSystemService(Context.CLIPBOARD_SERVICE);
		// The copy button puts the bare product link on the clipboard.
		assertEquals(link, cm.getPrimaryClip().getItemAt(0).getText().toString());
		tap(pv, R.id.product_overview_line);
		// The Line link carries the product link percent-encoded: ":" becomes %3A and each "/"
		// becomes %2F.
		assertEquals("http://line.me/R/msg/text/?http%3A%2F%2Fwww.shop-sample.example%2Fproduct%2F103",
				shadowOf(pv).getNextStartedActivity().getDataString());
	}

	/** Writes into CommentEdit and sends it with its "Send" menu item. */
	static void send(CommentEdit ce, String subject, String text) {
		// A null subject leaves that field alone, as for reviews, which only have text and stars.
		if (subject != null) ((EditText) ce.findViewById(R.id.topic_title_input)).setText(subject);
		((EditText) ce.findViewById(R.id.post_text)).setText(text);
		// The editor's first options item is its Send action.
		ce.onOptionsItemSelected(shadowOf(ce).getOptionsMenu().getItem(0));
		AppRun.settle();
	}

	@Test
	public void reviewNeedsLoginThenShowsOnThePage() {
		ProductView pv = product("Wooden Train");
		page(pv, 2);
		// A guest's tap on the write button starts the login first; the editor only comes after
		// it.
		tap(pv, R.id.product_discuss_breview);
		logInFrom(pv);
		Intent i = shadowOf(pv).getNextStartedActivity();
		CommentEdit ce = AppRun.launch(i);
		// Picks four stars; without stars the editor refuses to send, as
		// reviewWithoutStarsIsRefused shows.
		tap(ce, R.id.star4);
		send(ce, null, "Nice colours");
		assertEquals("Post Success", ShadowToast.getTextOfLatestToast());
		assertTrue(ce.isFinishing());
		shadowOf(pv).receiveResult(i, shadowOf(ce).getResultCode(), null);
		AppRun.waitFor(300);
		// The average shown is recomputed with the new post: 4.5 over 2 posts is 9 points, plus 4
		// is 13, and 13 / 3 ≈ 4.33, shown as 4.3.
		assertTrue(AppRun.screen(pv), shows(pv, "4.3 คะแนนจาก 3 ความเห็น") && shows(pv, "Nice colours"));
		View reviews = pv.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.product_pager + ":2").getView();
		// The new post must be inside the laid-out page fragment, not only in the view tree, hence
		// the width check.
		assertTrue("the pager lays out the new review", AppRun.texts(reviews).contains("Nice colours") && reviews.getWidth() > 0);
	}

	@Test
	public void overviewStarsOpenTheReviewAfterLogin() {
		ProductView pv = product("Wooden Train");
		page(pv, 0);
		while (shadowOf(pv).getNextStartedActivity() != null) { /* earlier starts */ }
		// The stars in the overview open the editor too; as a guest they go through the login
		// first.
		tap(pv, R.id.product_stars);
		logInFrom(pv);
		assertEquals(CommentEdit.class.getName(), shadowOf(pv).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void overviewStarsLoginLeftOpensNoEditor() {
		ProductView pv = product("Wooden Train");
		page(pv, 0);
		while (shadowOf(pv).getNextStartedActivity() != null) { /* earlier starts */ }
		tap(pv, R.id.product_stars);
		Intent login = shadowOf(pv).getNextStartedActivity();
		// The login's own back press gives RESULT_CANCELED with no data.
		shadowOf(pv).receiveResult(login, Activity.RESULT_CANCELED, null); // back on the login page
		AppRun.settle();
		// After a cancelled login nothing further is started.
		assertEquals(null, shadowOf(pv).getNextStartedActivity());
	}

	@Test
	public void reviewWithoutStarsIsRefused() {
		AppRun.login(main);
		ProductView pv = product("Wooden Train");
		page(pv, 2);
		tap(pv, R.id.product_discuss_breview);
		CommentEdit ce = AppRun.next(pv);
		send(ce, null, "Nice colours");
		assertEquals("Review Required", ShadowToast.getTextOfLatestToast());
		// The loading dialog of a send is not showing, so the refusal happened before anything was
		// sent.
		assertTrue("nothing was sent", !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
		// The editor stays open so the user can add stars.
		assertTrue(!ce.isFinishing());
	}

	@Test
	public void questionIsPostedAndShown() {
		AppRun.login(main);
		ProductView pv = product("Wooden Train");
		page(pv, 2);
		tap(pv, R.id.product_discuss_bdiscuss);
		Intent i = shadowOf(pv).getNextStartedActivity();
		CommentEdit ce = AppRun.launch(i);
		send(ce, "Batteries?", "Does it need batteries?");
		shadowOf(pv).receiveResult(i, shadowOf(ce).getResultCode(), null);
		AppRun.waitFor(300);
		assertTrue(AppRun.screen(pv), shows(pv, "Batteries?") && shows(pv, "Does it need batteries?"));
	}

	@Test
	public void questionWithoutSubjectAndAnswerWithoutNameOrAvatarShow() throws Exception {
		ProductView pv = product("Dino T-shirt");
		// the product's answer without these keys; the reviews tab is built from it when first shown
		JSONObject question = pv.getAllProductData().getJSONObject("product").getJSONArray("discusses").getJSONObject(0);
		question.remove("subject");
		question.getJSONArray("answers").getJSONObject(0).remove("user_name");
		question.getJSONArray("answers").getJSONObject(0).remove("user_avatar");
		page(pv, 2);
		// The question and the answer still show without the removed subject, name and avatar.
		assertTrue(AppRun.screen(pv), shows(pv, "Does size M fit a 6 year old?") && shows(pv, "Yes, M is for 5-7 years."));
		while (shadowOf(pv).getNextStartedActivity() != null) { /* earlier starts */ }
		tap(pv, R.id.product_discuss_bdiscuss);
		// Asking as a guest leads to the login.
		assertEquals(LoginView.class.getName(), shadowOf(pv).getNextStartedActivity().getComponent().getClassName());
	}

	// ---------------------------------------------------------------- cart

	static void addVariant(ProductView pv, String name) {
		// The variant's name is a TextView inside its row.
		View row = find(pv.getWindow().getDecorView(), name);
		while (((View) row.getParent()).getId() != R.id.product_header_sub) row = (View) row.getParent();
		click(row.findViewById(R.id.product_sub_cart_frame));
	}

	@Test
	public void addToCartNeedsLoginAndStock() {
		ProductView pv = product("Cotton Socks");
		addVariant(pv, "Cotton Socks Blue");
		// The first add as a guest starts the login and succeeds once it is done.
		logInFrom(pv);
		assertEquals("1", badge(pv));
		addVariant(pv, "Cotton Socks Pink");
		// The second variant is out of stock: the add shows this alert and the count stays at 1.
		assertEquals("เนื่องจากสินค้าหมดค่ะ", shadowOf(alert()).getMessage().toString());
		assertEquals("1", badge(pv));
	}

	/** Adds Wooden Train by "Buy" and opens the cart basket from the cart button. */
	CartBasketView basket(ProductView pv) {
		// Buys whichever product pv shows, which is not always Wooden Train, as
		// basketChangesQuantitiesShippingAndLines shows.
		buy(pv);
		tap(pv, R.id.cart_button_amount);
		CartBasketView cb = AppRun.next(pv);
		// Gives the basket's cart load time to arrive before the caller reads it.
		AppRun.waitFor(300);
		return cb;
	}

	@Test
	public void lockedCartRefusesAddingAndUnlocks() {
		AppRun.login(main);
		ProductView pv = product("Wooden Train");
		CartBasketView cb = basket(pv);
		// Submitting the basket moves on to the address screen; the test leaves there and only the
		// return to the product page is played.
		tap(cb, R.id.cart_check_submit);
		assertEquals(CartAddressView.class.getName(), shadowOf(cb).getNextStartedActivity().getComponent().getClassName());
		cb.finish();
		// The product page receives the basket's return as if the basket had sent it, with
		// RESULT_OK and no data.
		shadowOf(pv).receiveResult(new Intent(pv, CartBasketView.class), Activity.RESULT_OK, null);
		AppRun.settle();
		// After a submitted basket the cart count is hidden on the product page.
		assertEquals(View.INVISIBLE, pv.findViewById(R.id.cart_button_amount).getVisibility());
		buy(pv);
		// Buying while the cart is locked shows this alert title and adds nothing: the count stays
		// 1.
		assertEquals("ตะกร้าสินค้าถูกล็อค", shadowOf(alert()).getTitle().toString());
		assertEquals("1", badge(pv));
		tap(pv, R.id.cart_button_amount);
		// Tapping the cart button asks whether to unlock the cart; the positive answer unlocks it,
		// shows the count again and lets the next buy bring it to 2.
		assertEquals("ต้องการปลดล็อคตะกร้าสินค้าหรือไม่", shadowOf(alert()).getMessage().toString());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(View.VISIBLE, pv.findViewById(R.id.cart_button_amount).getVisibility());
		buy(pv);
		assertEquals("2", badge(pv));
	}

	@Test
	public void draggingTheCartButtonDoesNotOpenTheCart() {
		AppRun.login(main);
		ProductView pv = product("Wooden Train");
		buy(pv);
		// The touch events go to the parent of the count, which carries the button's touch
		// handling.
		View button = (View) pv.findViewById(R.id.cart_button_amount).getParent();
		// a 30 pixel drag in steps of 5, as a finger at normal speed gives
		long t = SystemClock.uptimeMillis();
		// Down at y 10, six moves from y 15 to 40 in steps of 5, and up at y 40: a drag of 30
		// pixels.
		button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 10, 0));
		for (int y = 15; y <= 40; y += 5) button.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 20, y, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 20, 40, 0));
		AppRun.settle();
		// The drag must not count as a tap, so nothing is started.
		assertNull(shadowOf(pv).getNextStartedActivity());
	}

	/**
	 * Native graphics gives real text measurements, so the check on the quantity line's height
	 * compares actual sizes.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void basketChangesQuantitiesShippingAndLines() {
		AppRun.login(main);
		ProductView pv = product("Wooden Train");
		buy(pv);
		// The earlier buy added Wooden Train; after stepping back, basket() buys the product now
		// shown, so the cart holds two lines.
		tap(pv, R.id.product_prev);
		CartBasketView cb = basket(pv);
		assertTrue(AppRun.screen(cb), shows(cb, "Shop Sample (2)") && shows(cb, "Rainbow Dress") && shows(cb, "900 ฿"));
		ViewGroup lines = cb.findViewById(R.id.cart_check_product_container);
		// Lines are tagged with their product id; 103 is Wooden Train, as in its share link.
		ViewGroup line = lines.findViewWithTag("103");
		TextView amount = line.findViewById(R.id.cart_check_product_amount);
		Rect shown = new Rect(0, 0, amount.getWidth(), amount.getHeight());
		// Turns the quantity view's bounds into the line's coordinates, so they can be compared
		// with the line's height.
		line.offsetDescendantRectToMyCoords(amount, shown);
		assertTrue("the quantity line fits in its cart line: " + shown, shown.height() >= amount.getLineHeight() && shown.bottom <= line.getHeight());
		EditText q = line.findViewById(R.id.cart_check_product_quantity2);
		// The edit button toggles edit mode: one tap opens the quantity fields, the next saves
		// them.
		tap(cb, R.id.cart_check_edit_button);
		q.setText("0");
		tap(cb, R.id.cart_check_edit_button);
		// A quantity of 0 is refused with a title that repeats the value.
		assertEquals("ปริมาณสินค้าไม่ถูกต้อง (0)", shadowOf(alert()).getTitle().toString());
		tap(cb, R.id.cart_check_edit_button);
		q.setText("50");
		tap(cb, R.id.cart_check_edit_button);
		assertTrue(shadowOf(alert()).getMessage().toString().startsWith("เหลือปริมาณสินค้าไม่เพียงพอ")); // the stand-in's error_key NOSTOCK
		// Closes the stock alert before opening edit mode again.
		answer(DialogInterface.BUTTON_POSITIVE);
		tap(cb, R.id.cart_check_edit_button);
		q.setText("3");
		// The minus on the Rainbow Dress line, tag 102, asks to remove it; the positive answer
		// removes the line before the edit of 3 is saved.
		click(lines.findViewWithTag("102").findViewWithTag("minus"));
		answer(DialogInterface.BUTTON_POSITIVE);
		tap(cb, R.id.cart_check_edit_button);
		assertEquals(1, lines.getChildCount());
		// One line of 3 × 390 ฿ = 1,170 ฿.
		assertTrue(AppRun.screen(cb), shows(cb, "Shop Sample (3)") && shows(cb, "x 3") && shows(cb, "1,170 ฿"));
		tap(cb, "ไปรษณีย์ลงทะเบียน");
		// Choosing registered post adds a 50 ฿ fee: 1,170 + 50 = 1,220 ฿, and the screen's texts
		// must end with those totals.
		assertTrue(AppRun.screen(cb), AppRun.screen(cb).endsWith("ค่าจัดส่งสินค้า | 50 ฿ | ราคารวมทั้งหมด | 1,220 ฿ | ยืนยันการสั่งซื้อ | ตะกร้าสินค้า"));
	}

	/** Types a coupon code and applies it; the app sends it a second after the keyboard hides. */
	static void useCode(CartBasketView cb, String code) {
		EditText e = cb.findViewById(R.id.coupon_code);
		// The coupon field has to have focus, because the send waits for the keyboard to hide.
		e.requestFocus();
		shadowOf(cb).setCurrentFocus(e); // Robolectric's window reports no focus by itself
		e.setText(code);
		tap(cb, R.id.coupon_use_code);
		// Moves the main looper clock forward by the one second the app waits before sending the
		// code.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		AppRun.settle();
	}

	/** Logged in, with the Wooden Train bought: Account → cart. */
	CartBasketView cartWithTheTrain() {
		AppRun.login(main);
		buy(product("Wooden Train"));
		// Reaches the cart through the Account tab, a different route from the cart button.
		tap(main, R.id.tab_account);
		tap(main, R.id.me_cart);
		return AppRun.next(main);
	}

	@Test
	public void couponsByCodeAndFromMyCoupons() {
		CartBasketView cb = cartWithTheTrain();
		assertTrue(AppRun.screen(cb), shows(cb, "Shop Sample (1)"));
		// An empty code is refused before any request, with a toast.
		useCode(cb, "");
		assertEquals("กรุณากรอกรหัสคูปอง", ShadowToast.getTextOfLatestToast());
		useCode(cb, "NOPE");
		// An unknown code shows the try_again message in an alert.
		assertEquals(cb.getString(R.string.try_again), shadowOf(alert()).getMessage().toString());
		useCode(cb, "SAVE50");
		// SAVE50 takes 50 ฿ off the 430 ฿ total: 430 − 50 = 380 ฿.
		assertTrue(AppRun.screen(cb), shows(cb, "คูปอง Save 50") && shows(cb, "-50 ฿") && shows(cb, "380 ฿"));
		tap(cb, R.id.coupon_remove);
		// Removing the coupon brings the total back to 430 ฿.
		assertTrue(AppRun.screen(cb), !shows(cb, "คูปอง Save 50") && shows(cb, "430 ฿"));
		tap(cb, R.id.coupon_select);
		Intent i = shadowOf(cb).getNextStartedActivity();
		CartSelectCouponView mine = AppRun.launch(i);
		ListView l = mine.findViewById(R.id.coupon_list);
		// The list has no layout of its own, so it is measured and laid out at 480 × 4000 pixels
		// to create its rows.
		l.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		l.layout(0, 0, 480, 4000);
		// One row means one coupon is offered for this cart.
		assertEquals(1, l.getChildCount());
		tap(mine, "คูปอง Member 10%");
		// Tapping the coupon returns its id, "2", as selected_coupon.
		assertEquals("2", shadowOf(mine).getResultIntent().getStringExtra("selected_coupon"));
		shadowOf(cb).receiveResult(i, shadowOf(mine).getResultCode(), shadowOf(mine).getResultIntent());
		AppRun.settle();
		// 10% of the 390 ฿ product is 39 ฿, and 430 − 39 = 391 ฿.
		assertTrue(AppRun.screen(cb), shows(cb, "คูปอง Member 10%") && shows(cb, "-39 ฿") && shows(cb, "391 ฿"));
	}

	@Test
	public void couponRepliesThatFailOrComeAfterLeavingAreDropped() {
		CartBasketView cb = cartWithTheTrain();
		// Under AppRun.failing the code's request is expected to fail, and the cart keeps its
		// total without a discount.
		AppRun.failing("", () -> useCode(cb, "SAVE50"));
		tap(cb, R.id.coupon_select);
		Intent pick = shadowOf(cb).getNextStartedActivity();
		// The coupon picked on the coupon screen meets the same failing reply.
		AppRun.failing("", () -> shadowOf(cb).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("selected_coupon", "2")));
		AppRun.settle();
		// Neither the 50 ฿ nor the 39 ฿ discount may show after the failed replies.
		assertTrue(AppRun.screen(cb), shows(cb, "430 ฿") && !shows(cb, "-50 ฿") && !shows(cb, "-39 ฿"));

		// Opens a second basket from the Account tab, which main still shows.
		tap(main, R.id.me_cart);
		org.robolectric.android.controller.ActivityController<CartBasketView> left =
				org.robolectric.Robolectric.buildActivity(CartBasketView.class, shadowOf(main).getNextStartedActivity()).setup();
		AppRun.settle();
		List<Runnable> sent = new ArrayList<>();
		// Queues the coupon request of the second basket instead of running it.
		ShadowPausedAsyncTask.overrideExecutor(sent::add);
		useCode(left.get(), "SAVE50");
		// The basket is paused, stopped and destroyed before its reply comes.
		left.pause().stop().destroy();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The reply runs after the basket is gone; the test passes if this raises nothing.
		for (Runnable r : sent) r.run();
		AppRun.settle();
	}

	@Test
	public void checkoutPlacesTheOrderAndLeadsToThePaymentReport() {
		AppRun.login(main);
		ProductView pv = product("Wooden Train");
		CartBasketView cb = basket(pv);
		tap(cb, R.id.cart_check_submit);
		CartAddressView ad = AppRun.next(cb);
		assertTrue(AppRun.screen(ad), shows(ad, "Somchai Jaidee") && shows(ad, "Somchai Jaidee (office)"));
		// Picks the second saved address before submitting.
		tap(ad, "Somchai Jaidee (office)");
		tap(ad, R.id.cart_address_submit);
		CartCompleteView done = AppRun.next(ad);
		// Reaching the order screen closes both the basket and the address screen.
		assertTrue(cb.isFinishing() && ad.isFinishing());
		// The order number and the amount due, 430.00 ฿, come back from the order placed.
		assertTrue(AppRun.screen(done), shows(done, "เลขที่สั่งซื้อ #3001") && shows(done, "ยอดที่ต้องชำระ 430.00 ฿"));
		tap(done, R.id.cart_complete_inform);
		Intent inform = shadowOf(done).getNextStartedActivity();
		assertEquals(InformBankView.class.getName(), inform.getComponent().getClassName());
		// The payment report receives the order id and the amount to fill in.
		assertEquals("3001", inform.getStringExtra("orderID"));
		assertEquals("430.00", inform.getStringExtra("default_price"));
		shadowOf(pv).receiveResult(new Intent(pv, CartBasketView.class), Activity.RESULT_OK, null);
		AppRun.settle();
		// When the product page hears back from the cart after the order, its count reads 0.
		assertEquals("0", badge(pv));
	}
}
