/*
 * Robolectric tests of the order and payment screens, reached from the account tab or from a
 * shop's info footer. Helpers chain the screens together. account logs in and resumes the account
 * fragment, fromAccount and fromShop click through to the next activity with AppRun.next, and list
 * lays out a pull-to-refresh list so that its rows exist as child views before rowWith looks for
 * one by its text. Forms are filled through date and time dialogs and a faked image pick. Each
 * test then checks toast texts, alert titles, list rows and the extras of the intents each screen
 * starts.
 */
package lnw;

import static lnw.AppRun.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import lnw.lnwshop.datatype.ShopData;
import lnw.lnwshoplib.InformBankView;
import lnw.lnwshoplib.InformPayView;
import lnw.lnwshoplib.LnwApplication;
import lnw.lnwshoplib.LnwBrowserView;
import lnw.lnwshoplib.MainActivity;
import lnw.lnwshoplib.OrderDetailView;
import lnw.lnwshoplib.PaymentDetailView;
import lnw.lnwshoplib.R;
import lnw.lnwshoplib.ShopView;
import lnw.lnwshoplib.ShopViewContainer;
import lnw.lnwshoplib.datatype.TabType;
import mike.utils.MikeUtils;
import mike.utils.SaveSerialToFile;

@RunWith(RobolectricTestRunner.class)
public class OrderPaymentJobsTest {

	MainActivity main;

	@Before
	public void setUp() {
		StandInServer.reset();
		MainActivity.searchFlag = false;
		main = AppRun.start();
	}

	void account() {
		main.findViewById(R.id.tab_account).performClick();
		AppRun.settle();
		AppRun.login(main);
		// The login happens after the tab has resumed, so onResume is called again to show the
		// member rows that later clicks depend on.
		main.getSupportFragmentManager().findFragmentByTag(TabType.Account.name()).onResume();
	}

	/** Account tab → orders or payments row → the shop list → the app shop. */
	Activity fromAccount(int row) {
		account();
		main.findViewById(row).performClick();
		Activity shops = AppRun.next(main);
		ListView l = list(shops, R.id.favourite_list);
		// Only rows tagged with ShopData are clicked, so children without that tag are skipped; if
		// several shop rows are visible, each is clicked.
		for (int i = 0; i < l.getChildCount(); i++) {
			View v = l.getChildAt(i);
			if (v.getTag() instanceof ShopData) l.performItemClick(v, l.getPositionForView(v), 0);
		}
		return AppRun.next(shops);
	}

	/** Account tab → a favourite shop → a button of its info footer. */
	Activity fromShop(int favourite, int button) {
		account();
		main.findViewById(R.id.me_favourite).performClick();
		((ViewGroup) main.findViewById(R.id.me_shops)).getChildAt(favourite).performClick();
		ShopViewContainer shop = AppRun.next(main);
		ShopView front = (ShopView) shop.getSupportFragmentManager().findFragmentByTag("shopView");
		// shopinfo_view is read by reflection from ShopView, so this lookup depends on that field
		// keeping its name.
		View info = ReflectionHelpers.getField(front, "shopinfo_view");
		((View) info.findViewById(button).getParent()).performClick();
		return AppRun.next(shop);
	}

	/** Account → orders → the unpaid order 1002's pay bar: its bank transfer report. */
	Activity bankReportFor1002() {
		Activity orders = fromAccount(R.id.me_orders);
		rowWith(list(orders, R.id.order_select_list), "OID 1002").findViewById(R.id.checkout_bar).performClick();
		return AppRun.next(orders);
	}

	static ListView list(Activity a, int id) {
		// The refreshable view is the ListView inside the pull-to-refresh wrapper; a ListView
		// creates child views only for rows that have been laid out, so getChildCount is 0 until
		// layOut runs.
		ListView l = ((PullToRefreshListView) a.findViewById(id)).getRefreshableView();
		AppRun.layOut(l);
		return l;
	}

	static View rowWith(ViewGroup g, String text) {
		for (int i = 0; i < g.getChildCount(); i++)
			if (AppRun.texts(g.getChildAt(i)).contains(text)) return g.getChildAt(i);
		// The error lists every text in the group, so a failure shows which rows were there.
		throw new AssertionError("no row with " + text + " in " + AppRun.texts(g));
	}

	static void clickDialogButton(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		AppRun.settle();
	}

	/** A small PNG, as the photo of a slip. */
	static byte[] slipPng() {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A blank 60 by 80 ARGB bitmap is compressed to PNG; PNG compression is lossless, so the
		// quality value of 100 has no effect.
		Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		return png.toByteArray();
	}

	static void pickSlip(Activity inform, byte[] image) {
		inform.findViewById(R.id.inform_bank_bill_image_button).performClick();
		// Choosing item 1 of the source dialog must start an ACTION_GET_CONTENT pick, which is
		// checked next.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = shadowOf(inform).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		Uri slip = Uri.parse("content://media/external/images/media/77");
		// The bytes are registered under the URI before the result is delivered, so the app reads
		// this image when it opens the returned data.
		shadowOf(inform.getContentResolver()).registerInputStream(slip, new ByteArrayInputStream(image));
		shadowOf(inform).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(slip));
		AppRun.settle();
	}

	@Test
	public void ordersListEachOrderAndOpenOneWithItsTotals() throws Exception {
		// an order-shop file that cannot be read is dropped, not listed
		File kept = new File(MikeUtils.getPaths(main, SaveSerialToFile.SerialMode.OrderShop));
		kept.mkdirs();
		// createNewFile leaves an empty file, so the saved order shop cannot be read back from it.
		new File(kept, "7_20002").createNewFile();
		Activity orders = fromAccount(R.id.me_orders);
		ListView l = list(orders, R.id.order_select_list);
		// Order 1002 is found by its label and carries one status text; order 1001 carries another
		// and must not contain the text checked last.
		assertTrue(AppRun.texts(rowWith(l, "OID 1002")).contains("รอชำระเงิน"));
		List<String> done = AppRun.texts(rowWith(l, "OID 1001"));
		assertTrue(done.contains("เสร็จสิ้น"));
		assertFalse(done.contains("ชำระเงิน"));

		rowWith(l, "OID 1002").performClick();
		Activity detail = AppRun.next(orders);
		assertTrue(detail instanceof OrderDetailView);
		List<String> t = texts(detail);
		assertTrue(t.contains("Picture Book ABC x2"));
		assertTrue(t.contains("ค่าจัดส่ง (Register)"));
		// The total is written with two decimals and followed by U+0E3F, the baht sign.
		assertTrue(t.contains("340.00 \u0e3f"));

		detail.findViewById(R.id.checkout_bar).performClick();
		Intent inform = shadowOf(detail).getNextStartedActivity();
		assertEquals(InformBankView.class.getName(), inform.getComponent().getClassName());
		assertEquals("1002", inform.getStringExtra("orderID"));
		// The inform screen receives the order id and the 340.00 total as strings.
		assertEquals("340.00", inform.getStringExtra("default_price"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void paymentsShowTheOrdersTheyCover() {
		Activity payments = fromAccount(R.id.me_payments);
		ListView l = list(payments, R.id.order_select_list);
		View row = rowWith(l, "PID 501 (oid : 1001)");
		View bank = row.findViewById(R.id.payment_bank_row);
		// The price line must end above the bank row, and the bank row must end above the status
		// line, so no two lines overlap.
		assertTrue("the card's lines stand apart", row.findViewById(R.id.order_price_text).getBottom() <= bank.getTop()
				&& bank.getBottom() <= row.findViewById(R.id.order_status_text).getTop());
		row.performClick();
		Activity payment = AppRun.next(payments);
		assertTrue(payment instanceof PaymentDetailView);
		ListView pl = list(payment, R.id.payment_main_list);
		// The payment detail lists the orders the payment covers; clicking order 1001 must open
		// it.
		rowWith(pl, "1001").performClick();
		Activity order = AppRun.next(payment);
		assertTrue(texts(order).contains("OID 1001"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void reportABankTransferWithASlipPhoto() {
		Activity inform = bankReportFor1002();
		ViewGroup banks = inform.findViewById(R.id.inform_bank_banks);
		banks.getChildAt(1).performClick();

		inform.findViewById(R.id.inform_bank_paydateR).performClick();
		((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(2024, 4, 20);
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		inform.findViewById(R.id.inform_bank_paytimeR).performClick();
		((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(9, 5);
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		((EditText) inform.findViewById(R.id.inform_bank_payamountR)).setText("300");
		pickSlip(inform, slipPng());

		inform.findViewById(R.id.inform_bank_submit).performClick();
		AppRun.settle();
		// 300 is below the 340 total, so a warning dialog comes up, and its positive button sends
		// the report anyway.
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("แจ้งชำระเงินเรียบร้อย", shadowOf(done).getTitle().toString());
		// The first item of the done dialog leads to the payments list, where the new report is
		// found by its amount, 300.00.
		shadowOf(done).clickOnItem(0);
		Activity payments = AppRun.next(inform);
		List<String> row = AppRun.texts(rowWith(list(payments, R.id.order_select_list), "300.00 \u0e3f"));
		assertTrue(row.get(0).endsWith("(oid : 1002)"));
		assertTrue(row.contains("รอการยืนยัน"));
		assertTrue(row.contains("ชำระเมื่อ : 20 พ.ค. 2567 09:05 น."));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aLoginKeptFromTheLastRunSendsTheSlipBeforeItsProfileLoads() {
		// The login is stored as if kept from the previous run, before the shortcut launch, so the
		// slip is sent before the profile has loaded.
		MikeUtils.setLoginStatus((LnwApplication) main.getApplication(), main, true, AppRun.SESSION);
		Activity shortcut = AppRun.launch(new Intent(main, MainActivity.class).setAction(Intent.ACTION_VIEW)
				.putExtra(Intent.EXTRA_TEXT, "current_url=www.shop-sample.example"));
		// From the shortcut it takes two hops to reach ShopViewContainer.
		ShopViewContainer shop = AppRun.next(AppRun.next(shortcut));
		ShopView front = (ShopView) shop.getSupportFragmentManager().findFragmentByTag("shopView");
		View info = ReflectionHelpers.getField(front, "shopinfo_view");
		((View) info.findViewById(R.id.shop_pay_button).getParent()).performClick();
		Activity how2pay = AppRun.next(shop);
		// The bank account row is found by a tag equal to the account number.
		how2pay.getWindow().getDecorView().findViewWithTag("9876543210").performClick();
		Activity select = AppRun.next(how2pay);
		rowWith(select.findViewById(R.id.pay_select_orders), "ID: 1002").performClick();
		select.findViewById(R.id.pay_select_button).performClick();
		Activity inform = AppRun.next(select);
		((EditText) inform.findViewById(R.id.inform_bank_payamountR)).setText("340");
		pickSlip(inform, slipPng());
		inform.findViewById(R.id.inform_bank_submit).performClick();
		AppRun.settle();
		assertEquals("แจ้งชำระเงินเรียบร้อย", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void bankTransferReportWorksAfterARotation() {
		Activity orders = fromAccount(R.id.me_orders);
		rowWith(list(orders, R.id.order_select_list), "OID 1002").findViewById(R.id.checkout_bar).performClick();
		// The InformBankView is built from the intent the orders screen started, so the controller
		// can recreate it.
		ActivityController<InformBankView> inform = Robolectric.buildActivity(InformBankView.class, shadowOf(orders).getNextStartedActivity()).setup();
		AppRun.settle();
		inform.get().findViewById(R.id.inform_bank_paydateR).performClick();
		Dialog before = ShadowDialog.getLatestDialog();
		// recreate destroys the activity and builds it again, as a rotation does; the date field
		// must still open a new picker afterwards.
		inform.recreate();
		AppRun.settle();
		inform.get().findViewById(R.id.inform_bank_paydateR).performClick();
		assertNotSame("the date picker opens on the turned screen", before, ShadowDialog.getLatestDialog());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void anEmptySlipFileIsSentAndRefused() {
		Activity inform = bankReportFor1002();
		((ViewGroup) inform.findViewById(R.id.inform_bank_banks)).getChildAt(1).performClick();
		((EditText) inform.findViewById(R.id.inform_bank_payamountR)).setText("340");
		// A zero-length slip is still sent, and the server's refusal must come back as a toast.
		pickSlip(inform, new byte[0]);
		inform.findViewById(R.id.inform_bank_submit).performClick();
		AppRun.settle();
		assertEquals("upload image fail", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void bankTransferChecksItsFields() {
		Activity inform = bankReportFor1002();
		View submit = inform.findViewById(R.id.inform_bank_submit);
		EditText amount = inform.findViewById(R.id.inform_bank_payamountR);
		// The checks run in order: the bank first, then an empty amount, then an amount that is
		// not a number, then an amount below the order's price.
		submit.performClick();
		assertEquals("กรุณาเลือกธนาคารที่ใช้แจ้งชำระ", ShadowToast.getTextOfLatestToast());
		((ViewGroup) inform.findViewById(R.id.inform_bank_banks)).getChildAt(0).performClick();
		submit.performClick();
		assertEquals("กรุณาระบุจำนวนเงินที่โอน", ShadowToast.getTextOfLatestToast());
		amount.setText("12a");
		submit.performClick();
		assertEquals("กรุณากรอกจำนวนเงินให้ถูกต้อง", ShadowToast.getTextOfLatestToast());
		amount.setText("100");
		// 100 is below the 340 price, so an alert appears instead of a toast; its negative button
		// cancels the send.
		submit.performClick();
		assertEquals("จำนวนเงินที่ระบุน้อยกว่าราคาที่กำหนด", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
		amount.setText("340");
		submit.performClick();
		AppRun.settle();
		assertEquals("แจ้งชำระเงินเรียบร้อย", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// Sending the same report a second time must fail with an error toast.
		submit.performClick();
		AppRun.settle();
		assertEquals("แจ้งชำระเงินผิดพลาด กรุณาติดต่อผู้ให้บริการ", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void payByPayPalFromHowToPay() {
		Activity how2pay = fromShop(0, R.id.shop_pay_button);
		how2pay.getWindow().getDecorView().findViewWithTag("paypal").performClick();
		Activity select = AppRun.next(how2pay);
		// Pressing the button before an order is chosen gives a toast and starts nothing.
		select.findViewById(R.id.pay_select_button).performClick();
		assertEquals("กรุณาเลือกรายการสั่งซื้อที่ต้องการชำระ", ShadowToast.getTextOfLatestToast());
		rowWith(select.findViewById(R.id.pay_select_orders), "ID: 1002").performClick();
		assertTrue(texts(select).contains("ยอดรวม 340.00 \u0e3f"));
		select.findViewById(R.id.pay_select_button).performClick();
		Activity pay = AppRun.next(select);
		assertTrue(pay instanceof InformPayView);
		// The pay screen shows 365.24 rather than the 340.00 total, and the same amount is posted
		// to the gateway.
		assertTrue(texts(pay).contains("365.24 \u0e3f"));
		pay.findViewById(R.id.inform_pay_button).performClick();
		AppRun.settle();
		Intent gateway = shadowOf(pay).getNextStartedActivity();
		assertEquals(LnwBrowserView.class.getName(), gateway.getComponent().getClassName());
		// The gateway URL is the shop's PayPal path with a _lnwaccs query, and the post body
		// carries the amount and the order item.
		assertTrue(gateway.getStringExtra("urlString").startsWith("https://www.shop-sample.example/gateway/paypal?_lnwaccs="));
		assertTrue(gateway.getStringExtra("postString").contains("amount=365.24"));
		assertTrue(gateway.getStringExtra("postString").contains("item=orders-1002"));

		// two links on, back twice reaches the gateway page again, which is posted anew; back once more leaves
		LnwBrowserView browser = AppRun.launch(gateway);
		// The browser's WebView is the first child of the content frame.
		WebView web = (WebView) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
		// Posts are recorded from this point on, so only a post made by a back press is captured.
		List<String> posted = posts(web);
		String page = gateway.getStringExtra("urlString");
		// The shadow does not keep a history by itself, so the gateway page is pushed by hand as
		// the first entry.
		shadowOf(web).pushEntryToHistory(page);
		for (String link : new String[] {"https://www.shop-sample.example/", "https://www.shop-sample.example/product/103"}) {
			// A false return means the WebView loads the link itself; each link is then pushed to
			// history by hand.
			assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
			shadowOf(web).pushEntryToHistory(link);
		}
		browser.onBackPressed();
		browser.onBackPressed();
		// Two back presses from product/103 pass the home page and reach the gateway page, which
		// must be posted again exactly once.
		assertEquals(Arrays.asList(page), posted);
		// With no history left, the third back press finishes the browser.
		browser.onBackPressed();
		assertTrue(browser.isFinishing());
	}

	/** The URLs the web view posts to from now on; each post becomes a page of its history, as in a browser. */
	static List<String> posts(WebView web) {
		List<String> urls = new ArrayList<>();
		// The WebView's private mProvider is swapped for a dynamic proxy over the WebViewProvider
		// interface; every call passes through to the old provider and keeps its return value.
		Object provider = ReflectionHelpers.getField(web, "mProvider");
		Class<?> type = AccountJobsTest.classOf("android.webkit.WebViewProvider");
		ReflectionHelpers.setField(web, "mProvider", Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, m, args) -> {
			// postUrl calls are also recorded and pushed to history, because a real post adds a
			// page.
			if (m.getName().equals("postUrl")) {
				urls.add((String) args[0]);
				shadowOf(web).pushEntryToHistory((String) args[0]);
			}
			return m.invoke(provider, args);
		}));
		return urls;
	}

	@Test
	public void payByBankPreselectsTheAccountAndShopsWithoutOrdersSayNone() {
		Activity how2pay = fromShop(0, R.id.shop_pay_button);
		how2pay.getWindow().getDecorView().findViewWithTag("9876543210").performClick();
		Activity select = AppRun.next(how2pay);
		rowWith(select.findViewById(R.id.pay_select_orders), "ID: 1002").performClick();
		select.findViewById(R.id.pay_select_button).performClick();
		Intent bank = shadowOf(select).getNextStartedActivity();
		// The account that was clicked travels to the bank form as default_bank.
		assertEquals("9876543210", bank.getStringExtra("default_bank"));
		Activity inform = AppRun.launch(bank);
		List<String> t = texts(inform);
		ImageView icon = ((ViewGroup) inform.findViewById(R.id.inform_bank_banks)).getChildAt(1).findViewById(R.id.imageView1);
		// The second bank's icon must have been created from the bank_scb drawable.
		assertEquals(R.drawable.bank_scb, shadowOf(((BitmapDrawable) icon.getDrawable()).getBitmap()).getCreatedFromResId());
		// Only the preselected account's line is shown; the shop's other account does not appear.
		assertTrue(t.contains("ไทยพาณิชย์ : 987-6-54321-0"));
		assertFalse(t.contains("กสิกรไทย : 123-4-56789-0"));

		// The second favourite shop has no orders: the order list and the pay selection both show
		// the empty-list text, and the pay button is hidden.
		Activity none = fromShop(1, R.id.shop_order_button);
		assertTrue(texts(none).contains("ยังไม่มีรายการสั่งซื้อ"));
		how2pay = fromShop(1, R.id.shop_pay_button);
		how2pay.getWindow().getDecorView().findViewWithTag("5556667778").performClick();
		select = AppRun.next(how2pay);
		assertTrue(texts(select).contains("ยังไม่มีรายการสั่งซื้อ"));
		assertEquals(View.GONE, select.findViewById(R.id.pay_select_button).getVisibility());
	}
}
