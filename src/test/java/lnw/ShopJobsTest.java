/*
 * Robolectric tests that drive the app's shop screens from MainActivity: a shop's front page,
 * categories, how to order and pay, articles, webboard, the contact page and message form, joining
 * and favourites, and sharing. setUp resets StandInServer and the static search flag and starts
 * the app through AppRun, as in ProductCartJobsTest. A shop is reached either as a signed-in user
 * through the Account tab's favourites or as a guest through the Shops tab's Fashion category.
 * After that, open() builds whatever activity was started last from its intent. The helpers lay
 * out lists before reading them, because a ListView makes its rows only during layout.
 */
package lnw;

import static lnw.AppRun.texts;
import static lnw.AppRun.layOut;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import lnw.lnwshop.datatype.ShopData;
import lnw.lnwshoplib.ForumTopicViewContainer;
import lnw.lnwshoplib.LoginView;
import lnw.lnwshoplib.MainActivity;
import lnw.lnwshoplib.PaySelectOrderView;
import lnw.lnwshoplib.R;
import lnw.lnwshoplib.ShopCategoryViewContainer;
import lnw.lnwshoplib.ShopHow2BuyView;
import lnw.lnwshoplib.ShopHow2PayView;
import lnw.lnwshoplib.ShopViewContainer;
import lnw.lnwshoplib.TopicAndComment;
import lnw.lnwshoplib.datatype.TabType;
import lnw.lnwshop.datatype.ShopData;
import mike.utils.MikeHub;
import mike.utils.MikeUtils;

/**
 * Each test starts from a fresh MainActivity and reaches shops through the helpers below;
 * ActivityController is kept where a test drives the shop's lifecycle itself.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopJobsTest {

	/**
	 * The main screen; favouriteShop, fashionShop and some tests tap on it.
	 */
	MainActivity main;

	@Before
	public void setUp() {
		// Resetting before the start means the app's first requests meet StandInServer's reset
		// state.
		StandInServer.reset();
		MainActivity.searchFlag = false;
		main = AppRun.start();
		// Drains every intent the start queued, so later getNextStartedActivity calls see only the
		// test's own starts.
		while (shadowOf(main).getNextStartedActivity() != null) { /* the permission request */ }
	}

	// ---------------------------------------------------------------- getting there

	/** Signs in on the Account tab and opens a favourite shop (0 Shop Sample, 1 Toy Land). */
	ActivityController<ShopViewContainer> favouriteShop(int row) {
		// The Account tab has to be on screen before AppRun.login, because the favourites views
		// read below belong to it.
		main.findViewById(R.id.tab_account).performClick();
		AppRun.settle();
		AppRun.login(main);
		// onResume is called on the Account fragment by hand so it builds its content again for
		// the logged-in user.
		main.getSupportFragmentManager().findFragmentByTag(TabType.Account.name()).onResume();
		main.findViewById(R.id.me_favourite).performClick();
		((ViewGroup) main.findViewById(R.id.me_shops)).getChildAt(row).performClick();
		// The shop row's tap started the shop screen; open() builds it from that intent.
		return open(main);
	}

	/** As a guest: the Shops tab, the platform category Fashion, then the shop's row. */
	ActivityController<ShopViewContainer> fashionShop(String name) {
		main.findViewById(R.id.tab_shops).performClick();
		AppRun.settle();
		// As a guest: the Fashion row of the category list, then the shop's row in the search
		// results.
		tapRow((ListView) main.findViewById(R.id.listview_categories), "Fashion");
		tapRow(((PullToRefreshListView) main.findViewById(R.id.search_listview_content)).getRefreshableView(), name);
		return open(main);
	}

	@SuppressWarnings("unchecked")
	static <T extends Activity> ActivityController<T> open(Activity from) {
		// getNextStartedActivity removes the intent, so the same start cannot be opened twice.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started from " + from, i);
		try {
			// Builds the class named in the intent with the intent itself, and setup() takes it
			// through create, start and resume. The cast is unchecked: a wrong T shows up only
			// where the caller uses the result.
			ActivityController<T> c = Robolectric.buildActivity((Class<T>) Class.forName(i.getComponent().getClassName()), i).setup();
			AppRun.waitFor(300);
			return c;
		} catch (ClassNotFoundException e) {
			// A class name that cannot be loaded fails the test as an assertion.
			throw new AssertionError(e);
		}
	}

	/** One of the shop's three tabs: 0 products, 1 categories, 2 shop info. */
	static void shopTab(Activity shop, int tab) {
		// Idling first lets an earlier tab's animation end, so the tab button found is the one on
		// screen.
		idle();
		// Maps tab 0, 1 or 2 to its button id; shown() picks the copy that is on screen, since
		// findViewById would return the first one even if hidden.
		shown(shop.getWindow().getDecorView(), new int[]{R.id.imageButton1, R.id.imageButton2, R.id.imageButton3}[tab]).performClick();
		idle();
	}

	/** Lets the screen's animations and scrolls run to their end. */
	static void idle() {
		// Moves the main looper clock forward by two seconds, so delayed animations and scrolls
		// finish.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		AppRun.settle();
	}

	static void sideMenu(Activity shop) {
		MenuItem side = null;
		// Looks for the options item titled "side"; contentEquals compares the CharSequence title
		// with the text. The last match wins, and with none side stays null.
		for (int i = 0; i < shadowOf(shop).getOptionsMenu().size(); i++)
			if ("side".contentEquals(shadowOf(shop).getOptionsMenu().getItem(i).getTitle())) side = shadowOf(shop).getOptionsMenu().getItem(i);
		// Sends the item through the options panel as a menu tap would.
		shop.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, side);
		// Waits for the side menu to open before its buttons are tapped.
		AppRun.waitFor(700);
	}

	/** Taps one of the shop-info buttons (how to order, pay, articles, webboard, contact). */
	static void infoButton(Activity shop, int id) {
		((View) shop.findViewById(id).getParent()).performClick();
		// Settles so the started activity is queued before open() reads it.
		AppRun.settle();
	}

	// ---------------------------------------------------------------- looking and tapping

	static View shown(View root, int id) {
		// Depth-first search for a view with the id that is also shown; hidden views with the same
		// id are passed over.
		if (root.getId() == id && root.isShown()) return root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View v = shown(((ViewGroup) root).getChildAt(i), id);
				if (v != null) return v;
			}
		return null;
	}

	static void tapRow(ListView l, String text) {
		// Lays out the list first, because a ListView has no child rows before layout.
		layOut(l);
		for (int i = 0; i < l.getChildCount(); i++) {
			if (AppRun.texts(l.getChildAt(i)).contains(text)) {
				// Children are only the rows on screen, so the adapter position is the first
				// visible position plus the child's index.
				int pos = l.getFirstVisiblePosition() + i;
				// performItemClick calls the list's item listener as a tap on that row would.
				l.performItemClick(l.getChildAt(i), pos, l.getItemIdAtPosition(pos));
				AppRun.settle();
				return;
			}
		}
		// No row with the text: the failure lists every text the list shows.
		throw new AssertionError(text + " not in " + AppRun.texts(l));
	}

	/** Which of the given names the whole list shows, in order. */
	static String listed(ListView l, String... of) {
		// Lays the list out before reading it; layOut is relied on to make the wanted rows exist,
		// as the name "the whole list" says.
		layOut(l);
		return names(l, of);
	}

	/** Which of the given names the list shows on screen, in order. */
	static String names(ListView l, String... of) {
		// Joins with commas, with no comma before the first name.
		StringBuilder b = new StringBuilder();
		// The order comes from the list's texts, not from the names asked for; a name shown twice
		// is listed twice.
		for (String t : AppRun.texts(l))
			for (String n : of)
				if (t.equals(n)) b.append(b.length() == 0 ? "" : ",").append(t);
		return b.toString();
	}

	static void pull(PullToRefreshListView l) {
		// Sets the mode a pull from the list's end would set, so the listener handles this as a
		// request for more rows rather than a refresh from the top.
		ReflectionHelpers.setField(l, "mCurrentMode", PullToRefreshBase.Mode.PULL_FROM_END);
		// Calls the list's own refresh listener directly instead of playing the pull gesture.
		PullToRefreshBase.OnRefreshListener<ListView> r = ReflectionHelpers.getField(l, "mOnRefreshListener");
		r.onRefresh(l);
		// Gives the next page's reply time to arrive.
		AppRun.waitFor(200);
	}

	static int rows(PullToRefreshListView l) {
		// The list's adapter is wrapped in a HeaderViewListAdapter because of its header and
		// footer views; the wrapped adapter counts only the data rows.
		return ((android.widget.HeaderViewListAdapter) l.getRefreshableView().getAdapter()).getWrappedAdapter().getCount();
	}

	static String webPage(Activity a, int id) {
		// With id 0 the page's WebView is taken as the first child of the content root, for pages
		// that have no id for it.
		WebView w = id == 0 ? (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0) : (WebView) a.findViewById(id);
		// Reads the HTML last loaded with loadDataWithBaseURL.
		return shadowOf(w).getLastLoadDataWithBaseURL().data;
	}

	static String dialogTitle() {
		// The title of the latest AlertDialog.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	// ---------------------------------------------------------------- shop front

	@Test
	public void frontPageShowsHeaderContactCartAndRecommended() {
		Activity shop = favouriteShop(0).get();
		List<String> t = texts(shop);
		assertEquals("Shop Sample", shop.getTitle().toString());
		// The contact block shows the phone numbers and email addresses joined by commas as one
		// text.
		assertTrue(t.toString(), t.contains("0812345678,021234567"));
		assertTrue(t.contains("contact@shopsample.test,sales@shopsample.test"));
		assertTrue(t.contains("99 Sukhumvit Rd, Bangkok 10110"));
		assertEquals("0", ((TextView) shop.findViewById(R.id.cart_button_amount)).getText().toString());
		ListView l = ((PullToRefreshListView) shop.findViewById(R.id.shop_view_list)).getRefreshableView();
		// Dino T-shirt is asked for but must not be listed, so the front page shows only the four
		// recommended products, in this order.
		assertEquals("Wooden Train,Picture Book ABC,Cotton Socks,Puzzle 100 pcs", listed(l, "Wooden Train", "Picture Book ABC", "Cotton Socks", "Puzzle 100 pcs", "Dino T-shirt"));
		View price = l.findViewWithTag("price_view");
		// The price view's top is at or below the product name's bottom in the same row.
		assertTrue("the price stands under the name", price.getTop() >= ((View) price.getParent()).findViewById(R.id.list_title).getBottom());
	}

	/** The shop handed to its front page comes back whole when Android parcels the page; a listed shop has no pay flags. */
	@Test
	public void theShopHandedToTheFrontPageComesBackFromAParcel() {
		ShopViewContainer shop = fashionShop("Demo Shop").get();
		// The ShopData in the shop fragment's arguments is the one Android would parcel when
		// saving the page.
		ShopData sent = shop.getSupportFragmentManager().findFragmentByTag("shopView").getArguments().getParcelable("shop");
		Parcel p = Parcel.obtain();
		p.writeParcelable(sent, 0);
		// A string written after the shop checks that reading the shop consumes exactly what
		// writing it produced; an uneven read would shift the string.
		p.writeString("next");
		p.setDataPosition(0);
		ShopData back = p.readParcelable(ShopData.class.getClassLoader());
		assertEquals(sent.shopID, back.shopID);
		// A shop from the category list carries no payment flag, and it comes back as null.
		assertNull(back.getLnwpayFlag());
		assertEquals("next", p.readString());
		p.recycle();
	}

	@Test
	public void tappingRecommendAgainSwitchesToNewThenHotThenBack() {
		Activity shop = favouriteShop(0).get();
		ListView l = ((PullToRefreshListView) shop.findViewById(R.id.shop_view_list)).getRefreshableView();
		String[] all = {"Wooden Train", "Dino T-shirt", "Bath Duck Set", "Rainbow Dress", "Robot Kit"};
		// Changing to the categories tab and back places the products right under the tabs, so
		// only the first ones are on screen.
		shopTab(shop, 1); // away and back: the products now sit right under the tabs
		shopTab(shop, 0);
		// names() reads only rows on screen here, so each check sees the top of the list after a
		// switch.
		assertEquals("Wooden Train", names(l, all));
		int footers = l.getFooterViewsCount();
		// Tapping the current products tab again changes the list from recommended to new, then
		// hot, then back to recommended.
		shopTab(shop, 0);
		assertEquals("Dino T-shirt,Bath Duck Set", names(l, all));
		shopTab(shop, 0);
		assertEquals("Rainbow Dress,Robot Kit", names(l, all));
		shopTab(shop, 0);
		assertEquals("Wooden Train", names(l, all));
		// The footer count is the same after three switches, so no switch adds another footer.
		assertEquals("the blank footer is in the list once", footers, l.getFooterViewsCount());
	}

	@Test
	public void pullLoadsTheNextRecommendedPage() {
		Activity shop = fashionShop("Demo Shop").get();
		assertEquals("Demo Shop", shop.getTitle().toString());
		// The shop's note about the owner's absence appears on the front page.
		assertTrue(texts(shop).contains("เจ้าของร้านนี้ ไม่ได้เข้าสู่ระบบเป็นระยะเวลา 20 วัน แล้ว"));
		PullToRefreshListView l = shop.findViewById(R.id.shop_view_list);
		// The first page holds 30 rows; the pull adds the one row of the second page.
		assertEquals(30, rows(l));
		pull(l);
		assertEquals(31, rows(l));
		// The new row is Demo Pin 31, the 31st product.
		assertTrue(listed(l.getRefreshableView(), "Demo Pin 31").equals("Demo Pin 31"));
	}

	@Test
	public void afterATypeSwitchPullingStartsAgainAtTheSecondPage() {
		Activity shop = fashionShop("Demo Shop").get();
		PullToRefreshListView l = shop.findViewById(R.id.shop_view_list);
		pull(l);
		shopTab(shop, 1);
		shopTab(shop, 0);
		// Three taps on the products tab go through new and hot and return to recommended.
		for (int i = 0; i < 3; i++) shopTab(shop, 0); // new, hot, and back to recommended
		// Going back to recommended loads the first page again: 30 rows, not the 31 pulled before.
		assertEquals(30, rows(l));
		assertEquals("pulling is on again after the empty hot list", PullToRefreshBase.Mode.PULL_FROM_END, l.getMode());
		pull(l);
		// The pull after the switch asks for the second page again, giving 31 rows.
		assertEquals(31, rows(l));
	}

	// ---------------------------------------------------------------- categories

	@Test
	public void categoriesOpenWithSubcategoriesProductsAndSorting() {
		ActivityController<ShopViewContainer> c = favouriteShop(0);
		shopTab(c.get(), 1);
		ListView cats = ((PullToRefreshListView) c.get().findViewById(R.id.shop_view_list)).getRefreshableView();
		// The shop's categories in their list order.
		assertEquals("Clothes,Toys,Books", listed(cats, "Clothes", "Toys", "Books"));
		tapRow(cats, "Clothes");
		// Tapping a category opens it in its own activity, titled by the category.
		Activity clothes = open(c.get()).get();
		assertEquals("Clothes", clothes.getTitle().toString());
		ListView l = ((PullToRefreshListView) clothes.findViewById(R.id.shop_category_list)).getRefreshableView();
		layOut(l);
		// The category page shows its subcategory with a product count of 3 and the products of
		// the category itself.
		assertTrue(AppRun.texts(l).containsAll(java.util.Arrays.asList("T-shirts", "สินค้า 3 ชิ้น", "Rainbow Dress", "Cotton Socks", "Dino T-shirt")));
		tapRow(l, "T-shirts");
		Activity shirts = open(clothes).get();
		assertEquals("T-shirts", shirts.getTitle().toString());
		assertEquals("Dino T-shirt", listed(((PullToRefreshListView) shirts.findViewById(R.id.shop_category_list)).getRefreshableView(), "Rainbow Dress", "Dino T-shirt"));

		// The shop goes through pause and resume, as when coming back from the category pages,
		// before the next row is tapped.
		c.pause().resume();
		tapRow(cats, "Toys");
		Activity toys = open(c.get()).get();
		l = ((PullToRefreshListView) toys.findViewById(R.id.shop_category_list)).getRefreshableView();
		String[] all = {"Wooden Train", "Robot Kit", "Bath Duck Set", "Puzzle 100 pcs"};
		toys.findViewById(R.id.shop_category_sort_price).performClick();
		// The first tap on the price sort gives ascending price; the second reverses it; the name
		// sort gives alphabetical order.
		assertEquals("Bath Duck Set,Puzzle 100 pcs,Wooden Train,Robot Kit", listed(l, all));
		toys.findViewById(R.id.shop_category_sort_price).performClick();
		assertEquals("Robot Kit,Wooden Train,Puzzle 100 pcs,Bath Duck Set", listed(l, all));
		toys.findViewById(R.id.shop_category_sort_name).performClick();
		assertEquals("Bath Duck Set,Puzzle 100 pcs,Robot Kit,Wooden Train", listed(l, all));
	}

	@Test
	public void categoryPagesLoadOnPullUntilAllAreIn() {
		Activity shop = fashionShop("Demo Shop").get();
		shopTab(shop, 1);
		tapRow(((PullToRefreshListView) shop.findViewById(R.id.shop_view_list)).getRefreshableView(), "Mugs and caps");
		ActivityController<ShopCategoryViewContainer> c = open(shop);
		PullToRefreshListView l = c.get().findViewById(R.id.shop_category_list);
		// The category opens with 20 products; one pull adds the last 13 (20 + 13 = 33) and the
		// list is tagged "load done".
		assertEquals(20, rows(l));
		pull(l);
		assertEquals(33, rows(l));
		assertEquals("load done", l.getTag());
	}

	@Test
	public void manySubcategoriesStayFoldedOnSortingAndAreNoProductsInPaging() {
		main.findViewById(R.id.tab_shops).performClick();
		AppRun.settle();
		tapRow((ListView) main.findViewById(R.id.listview_categories), "Books");
		tapRow(((PullToRefreshListView) main.findViewById(R.id.search_listview_content)).getRefreshableView(), "Book Corner");
		Activity shop = open(main).get();
		shopTab(shop, 1);
		tapRow(((PullToRefreshListView) shop.findViewById(R.id.shop_view_list)).getRefreshableView(), "Story books");
		Activity books = open(shop).get();
		PullToRefreshListView l = books.findViewById(R.id.shop_category_list);
		String[] cats = {"Animal stories", "Bedtime stories", "Adventure", "Fables", "Poems", "Comics", "Myths", "แสดงหมวดหมู่ทั้งหมด"};
		// Only the first four of seven subcategories are shown, followed by the show-all row.
		String folded = "Animal stories,Bedtime stories,Adventure,Fables,แสดงหมวดหมู่ทั้งหมด";
		assertEquals(folded, listed(l.getRefreshableView(), cats));
		books.findViewById(R.id.shop_category_sort_price).performClick();
		// Sorting by price keeps the subcategories folded.
		assertEquals(folded, listed(l.getRefreshableView(), cats));
		// 25 rows are the 5 subcategory rows (four plus the show-all row) and the first 20
		// products.
		assertEquals(25, rows(l));
		pull(l);
		pull(l);
		// After two pulls the count is 5 + 42. Only products grow with the pages, so the
		// subcategory rows must not shift the paging.
		assertEquals(5 + 42, rows(l));
		assertEquals("load done", l.getTag());
	}

	@Test
	public void aCategoryThatCannotLoadTakesItsLoadingDialogAway() {
		// Opens a category of a shop whose host cannot be reached, straight through MikeHub.
		MikeHub.openCategory(main, "1", new ShopData("offline.shop-host.example"));
		open(main);
		// The failed load shows this toast and closes the loading dialog.
		assertEquals("load error please try again", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	// ---------------------------------------------------------------- how to order, how to pay

	@Test
	public void howToOrderShowsTheShopsTextOrTheBundledPage() {
		Activity shop = favouriteShop(0).get();
		shopTab(shop, 2);
		infoButton(shop, R.id.shop_method_button);
		Activity how = open(shop).get();
		// Shop Sample has its own ordering text, shown in the page's WebView.
		assertTrue(webPage(how, 0).contains("Open the cart, choose shipping"));
		Activity demo = fashionShop("Demo Shop").get();
		shopTab(demo, 2);
		infoButton(demo, R.id.shop_method_button);
		Activity bundled = open(demo).get();
		// Demo Shop has no ordering text of its own, so the page shows the app's bundled text.
		assertTrue(texts(bundled).contains("วิธีสั่งซื้อ: เลือกสินค้า กดใส่ตะกร้า ยืนยันที่อยู่จัดส่ง แล้วชำระเงินและแจ้งชำระเงิน"));
		Intent offline = new Intent(main, ShopHow2BuyView.class); // the shop's server cannot be reached
		// The unreachable shop is attached to the intent under ShopData's class string, the same
		// key the shop's data is read from.
		MikeUtils.setNewResource(ShopData.class.toString(), new ShopData("offline.shop-host.example"), offline);
		// When the shop cannot be reached, the bundled text shows as well.
		assertTrue(texts(AppRun.launch(offline)).contains("วิธีสั่งซื้อ: เลือกสินค้า กดใส่ตะกร้า ยืนยันที่อยู่จัดส่ง แล้วชำระเงินและแจ้งชำระเงิน"));
	}

	@Test
	public void howToPayListsChannelsAndEachOpensItsOrderChoice() {
		ActivityController<ShopViewContainer> c = favouriteShop(0);
		shopTab(c.get(), 2);
		infoButton(c.get(), R.id.shop_pay_button);
		Activity pay = open(c.get()).get();
		assertTrue(webPage(pay, R.id.shop_how2pay_web).contains("Transfer to one of our bank accounts"));
		List<String> t = texts(pay);
		// The page lists both bank account numbers and the fee line of each online channel.
		assertTrue(t.toString(), t.containsAll(java.util.Arrays.asList("1234567890", "9876543210", "ค่าธรรมเนียม 3.9% + 11 บาท ผ่าน PayPal", "ค่าธรรมเนียม 2.5% + 15 บาท ผ่าน PayAtAll")));
		ViewGroup banks = pay.findViewById(R.id.shop_how2pay_banks);
		ViewGroup online = pay.findViewById(R.id.shop_how2pay_onlines);
		String[] choices = {"9876543210", "paypal", "payatall"};
		// The second bank row and the two online rows, matched by index with the choice each is
		// expected to pass on.
		View[] rows = {banks.getChildAt(1), online.getChildAt(0), online.getChildAt(1)};
		for (int i = 0; i < 3; i++) {
			rows[i].performClick();
			Intent next = shadowOf(pay).getNextStartedActivity();
			assertEquals(PaySelectOrderView.class.getName(), next.getComponent().getClassName());
			// Each row starts the order chooser with its own choice: the bank's account number, or
			// "paypal" or "payatall".
			assertEquals(choices[i], next.getStringExtra("selected_choice"));
		}
	}

	@Test
	public void howToPayOpensWithoutTheShopsData() {
		Activity pay = AppRun.launch(new Intent(main, ShopHow2PayView.class)); // e.g. the app restarted on this page
		// With no shop data, the page still shows its title and a message in its WebView.
		assertEquals("วิธีการชำระเงิน", pay.getTitle().toString());
		assertTrue(webPage(pay, R.id.shop_how2pay_web).contains("ร้านค้านี้ยังไม่ได้กำหนดวิธีการชำระเงินค่ะ"));
	}

	// ---------------------------------------------------------------- articles, webboard

	@Test
	public void articlesListAndOneArticleOpens() {
		Activity shop = favouriteShop(0).get();
		shopTab(shop, 2);
		infoButton(shop, R.id.shop_article_button);
		Activity list = open(shop).get();
		ListView l = ((PullToRefreshListView) list.findViewById(R.id.shop_article_llist)).getRefreshableView();
		// listed() returns the articles in the list's own order, which puts the washing article
		// first.
		assertEquals("Washing kids' clothes,Choosing toys by age", listed(l, "Choosing toys by age", "Washing kids' clothes"));
		tapRow(l, "Choosing toys by age");
		Activity article = open(list).get();
		assertEquals("Choosing toys by age", article.getTitle().toString());
		// The article opens titled by its name, with its body in the page's WebView.
		assertTrue(webPage(article, 0).contains("three year olds like trains and blocks"));
	}

	@Test
	public void webboardListsPinnedTopicsFirstAndOpensATopic() {
		Activity shop = favouriteShop(0).get();
		shopTab(shop, 2);
		infoButton(shop, R.id.shop_webboard_button);
		Activity board = open(shop).get();
		assertTrue(board instanceof ForumTopicViewContainer);
		ListView l = ((PullToRefreshListView) board.findViewById(R.id.pull_refresh_list)).getRefreshableView();
		// The pinned rules topic comes first, before the other topics.
		assertEquals("Shop rules,Delivery to Chiang Mai,Which size for a 4 year old?", listed(l, "Shop rules", "Which size for a 4 year old?", "Delivery to Chiang Mai"));
		tapRow(l, "Which size for a 4 year old?");
		Intent topic = shadowOf(board).getNextStartedActivity();
		assertEquals(TopicAndComment.class.getName(), topic.getComponent().getClassName());
		assertEquals("202", topic.getStringExtra("topic_id"));
		// The topic screen receives the topic's id and reply count as string extras.
		assertEquals("2", topic.getStringExtra("topic_replies"));
	}

	@Test
	public void aShopWithoutArticlesOrTopicsHidesThoseButtons() {
		Activity shop = fashionShop("Demo Shop").get();
		shopTab(shop, 2);
		// Demo Shop has no articles or topics, so those buttons' rows are hidden while the contact
		// row stays.
		assertEquals(View.GONE, ((View) shop.findViewById(R.id.shop_article_button).getParent()).getVisibility());
		assertEquals(View.GONE, ((View) shop.findViewById(R.id.shop_webboard_button).getParent()).getVisibility());
		assertEquals(View.VISIBLE, ((View) shop.findViewById(R.id.shop_contact_button).getParent()).getVisibility());
	}

	// ---------------------------------------------------------------- contact and message

	Activity messageForm() {
		Activity shop = favouriteShop(0).get();
		shopTab(shop, 2);
		infoButton(shop, R.id.shop_contact_button);
		Activity contact = open(shop).get();
		assertTrue(texts(contact).containsAll(java.util.Arrays.asList("0812345678,021234567", "99 Sukhumvit Rd, Bangkok 10110", "@shopsample")));
		// The contact page's rows sit two levels under the content root.
		ViewGroup rows = (ViewGroup) ((ViewGroup) ((ViewGroup) contact.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		// The last row is the one that opens the message form.
		View message = rows.getChildAt(rows.getChildCount() - 1);
		assertTrue(AppRun.texts(message).contains("ส่งข้อความถึงร้าน"));
		message.performClick();
		return open(contact).get();
	}

	static void send(Activity form, String email, String subject, String message) {
		((EditText) form.findViewById(R.id.shop_message_email)).setText(email);
		((EditText) form.findViewById(R.id.shop_message_subject)).setText(subject);
		((EditText) form.findViewById(R.id.shop_message_message)).setText(message);
		// Clears the toasts so the one read afterwards belongs to this send; a send that shows no
		// toast then reads null and not an older toast.
		ShadowToast.reset();
		form.findViewById(R.id.shop_message_send).performClick();
		AppRun.settle();
	}

	@Test
	public void contactPageSendsAMessageToTheShop() {
		Activity form = messageForm();
		// The form starts filled with the signed-in user's name and phone number.
		assertEquals("Somchai", ((EditText) form.findViewById(R.id.shop_message_name)).getText().toString());
		assertEquals("0812223333", ((EditText) form.findViewById(R.id.shop_message_tel)).getText().toString());
		send(form, "somchai@mail.test", "Gift wrap", "Can you wrap the train?");
		assertEquals("Post Success", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void messageNeedsEveryFieldAValidEmailAndTheShopsYes() {
		Activity form = messageForm();
		send(form, "somchai@mail.test", "Gift wrap", "");
		// Each send leaves exactly one field wrong, so every toast names the check that field
		// fails.
		assertEquals("Body Message Require", ShadowToast.getTextOfLatestToast());
		send(form, "somchai@mail.test", "", "Can you wrap it?");
		assertEquals("Subject Require", ShadowToast.getTextOfLatestToast());
		send(form, "", "Gift wrap", "Can you wrap it?");
		assertEquals("Email Require", ShadowToast.getTextOfLatestToast());
		send(form, "somchai@mail", "Gift wrap", "Can you wrap it?");
		// An address whose domain has no dot is refused as invalid.
		assertEquals("Invalid Email Address", ShadowToast.getTextOfLatestToast());
		send(form, "somchai@mail.test", "Gift wrap", "   "); // passes the form's checks, but the shop refuses it
		assertEquals("Post Fail", ShadowToast.getTextOfLatestToast());
		send(form, "som-chai@kids-mail.example", "Gift wrap", "Can you wrap it?");
		// Hyphens in the name and the domain are accepted.
		assertEquals("Post Success", ShadowToast.getTextOfLatestToast());
	}

	// ---------------------------------------------------------------- join, favourite

	@Test
	public void guestsAreSentToLoginToJoinFavouriteOrPay() {
		Activity shop = fashionShop("Shop Sample").get();
		shopTab(shop, 2);
		infoButton(shop, R.id.shop_pay_button);
		Activity pay = open(shop).get();
		((ViewGroup) pay.findViewById(R.id.shop_how2pay_banks)).getChildAt(0).performClick();
		// As a guest, a bank row on the payment page starts the login instead of the order
		// chooser.
		assertEquals(LoginView.class.getName(), shadowOf(pay).getNextStartedActivity().getComponent().getClassName());
		sideMenu(shop);
		shop.findViewById(R.id.shopSideJoinButton).performClick();
		// The join and favourite buttons in the shop's side menu also start the login for a guest.
		assertEquals(LoginView.class.getName(), shadowOf(shop).getNextStartedActivity().getComponent().getClassName());
		shop.findViewById(R.id.shopSideFavButton).performClick();
		assertEquals(LoginView.class.getName(), shadowOf(shop).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void joiningMakesTheUserAMemberOfTheShop() {
		Activity shop = favouriteShop(0).get();
		sideMenu(shop);
		// The join button's tag records whether the user is a member: false before the join, true
		// after it.
		assertEquals(Boolean.FALSE, shop.findViewById(R.id.shopSideJoinButton).getTag());
		shop.findViewById(R.id.shopSideJoinButton).performClick();
		AppRun.settle();
		// The join ends with this alert title.
		assertEquals("สมัครสมาชิกเรียบร้อย", dialogTitle());
		assertEquals(Boolean.TRUE, shop.findViewById(R.id.shopSideJoinButton).getTag());
		((ViewGroup) main.findViewById(R.id.me_shops)).getChildAt(0).performClick();
		// main still shows the favourites list, so its first row opens the shop again with fresh
		// data.
		Activity again = open(main).get();
		shopTab(again, 2);
		// The reopened shop's info tab now shows 13 คน.
		assertTrue(texts(again).contains("13 คน"));
	}

	@Test
	public void aJoinAnsweredAfterTheShopClosedShowsNothing() {
		ActivityController<ShopViewContainer> c = favouriteShop(0);
		sideMenu(c.get());
		c.get().findViewById(R.id.shopSideJoinButton).performClick();
		// The shop is closed before the join's reply is handled.
		c.pause().stop().destroy(); // back, before the answer comes
		AppRun.settle();
		// ProgressDialog extends AlertDialog, so getLatestAlertDialog returns it; a result alert
		// shown after it would have taken its place.
		assertTrue("no alert after the join's progress dialog", ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog);
	}

	@Test
	public void removingTheFavouriteTakesItOffTheAccountPage() {
		Activity shop = favouriteShop(0).get();
		sideMenu(shop);
		// The favourite tag is true for a shop already in the favourites and false after removal.
		assertEquals(Boolean.TRUE, shop.findViewById(R.id.shopSideFavButton).getTag());
		shop.findViewById(R.id.shopSideFavButton).performClick();
		AppRun.settle();
		assertEquals("ลบสำเร็จ", dialogTitle());
		assertEquals(Boolean.FALSE, shop.findViewById(R.id.shopSideFavButton).getTag());
		main.findViewById(R.id.me_login).performClick(); // out and in again: the favourites come from the server
		AppRun.login(main);
		main.getSupportFragmentManager().findFragmentByTag(TabType.Account.name()).onResume();
		main.findViewById(R.id.me_favourite).performClick();
		ViewGroup favs = main.findViewById(R.id.me_shops);
		// After logging in again only Toy Land remains in the favourites.
		assertEquals(1, favs.getChildCount());
		assertTrue(AppRun.texts(favs).contains("Toy Land"));
	}

	// ---------------------------------------------------------------- share, shortcut, contact card

	@Test
	public void shareButtonsHandTheShopsAddressOn() {
		shadowOf(main.getApplication()).grantPermissions(android.Manifest.permission.INTERNET); // granted on install
		Activity shop = favouriteShop(0).get();
		sideMenu(shop);
		// The side menu's home button is hidden on this shop.
		assertEquals(View.GONE, shop.findViewById(R.id.shopSideHomeButton).getVisibility());
		shop.findViewById(R.id.shopSideFacebookButton).performClick();
		Intent fb = shadowOf(shop).getNextStartedActivity();
		assertEquals("com.facebook.FacebookActivity", fb.getComponent().getClassName());
		// Facebook sharing goes through the SDK's activity with the shop's address in its extras.
		assertTrue(fb.getExtras().toString().contains("link=http://www.shop-sample.example"));
		android.content.pm.ResolveInfo twitter = new android.content.pm.ResolveInfo();
		twitter.activityInfo = new android.content.pm.ActivityInfo();
		twitter.activityInfo.name = "com.twitter.composer.ComposerActivity";
		twitter.activityInfo.packageName = "com.twitter.android";
		twitter.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
		twitter.activityInfo.applicationInfo.packageName = "com.twitter.android";
		// Registers an app that handles ACTION_SEND of text/plain under the Twitter package, so
		// the share finds one.
		shadowOf(shop.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), twitter);
		shop.findViewById(R.id.shopSideTwitterButton).performClick();
		Intent tw = shadowOf(shop).getNextStartedActivity();
		assertEquals("com.twitter.android", tw.getComponent().getPackageName());
		// The Twitter share carries the shop's address as its text.
		assertEquals("http://www.shop-sample.example", tw.getStringExtra(Intent.EXTRA_TEXT));
		shop.findViewById(R.id.shopSideEmailButton).performClick();
		Intent mail = shadowOf(shop).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
		Intent inner = mail.getParcelableExtra(Intent.EXTRA_INTENT);
		// The email chooser wraps an intent whose subject is the shop's name.
		assertEquals("Shop Sample", inner.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void homeScreenShortcutOpensTheShop() {
		// A shortcut intent for MainActivity with a current_url text, as a home screen shortcut
		// gives.
		Intent shortcut = new Intent(main, MainActivity.class).setAction(Intent.ACTION_VIEW)
				.putExtra(Intent.EXTRA_TEXT, "current_url=toys.shop-host.example");
		Activity again = AppRun.launch(shortcut);
		// MainActivity passes the link on to another activity, which in turn opens the shop.
		Activity receiver = open(again).get();
		Activity shop = open(receiver).get();
		assertEquals("Toy Land", shop.getTitle().toString());
		// The shop opened from the link is Toy Land, with its Chiang Mai address.
		assertTrue(texts(shop).contains("12 Nimman Rd, Chiang Mai"));
	}

	@Test
	public void contactCardStartsCallMailMapAndSocialApps() {
		ActivityController<ShopViewContainer> c = favouriteShop(0);
		Activity shop = c.get();
		TelephonyManager tm = (TelephonyManager) shop.getSystemService(Context.TELEPHONY_SERVICE);
		// The SIM is set ready before tapping the call frame; the test then expects a dialog
		// listing the numbers.
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
		shop.findViewById(R.id.shop_contact_call_frame).performClick();
		AppRun.settle();
		// Item 1 is the second of the shop's two numbers, 021234567.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("tel:021234567", shadowOf(shop).getNextStartedActivity().getDataString());
		shop.findViewById(R.id.shop_contact_mail_frame).performClick();
		Intent mail = shadowOf(shop).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// The two addresses arrive as one comma-joined first element of EXTRA_EMAIL, not as two
		// entries.
		assertEquals("contact@shopsample.test,sales@shopsample.test", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		shop.findViewById(R.id.shop_contact_map_frame).performClick();
		// The map opens a geo URI beginning with the shop's latitude and longitude.
		assertTrue(shadowOf(shop).getNextStartedActivity().getDataString().startsWith("geo:13.7367,100.5607?q="));
		int[] social = {R.id.shop_contact_facebook, R.id.shop_contact_twitter, R.id.shop_contact_instagram};
		String[] pages = {"https://m.facebook.com/shopsample", "https://mobile.twitter.com/shopsample", "https://www.instagram.com/shopsample"};
		for (int i = 0; i < 3; i++) {
			shop.findViewById(social[i]).performClick();
			assertEquals(pages[i], shadowOf(shop).getNextStartedActivity().getDataString());
			// Pause and resume after each social link, as when returning from the opened page,
			// before the next tap.
			c.pause().resume();
		}
		shop.findViewById(R.id.shop_contact_line).performClick();
		ClipboardManager clip = (ClipboardManager) shop.getSystemService(Context.CLIPBOARD_SERVICE);
		// Tapping the Line button copies the shop's Line id.
		assertEquals("@shopsample", clip.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void aShopWithTwoAddressesLetsTheUserPickOneForTheMap() throws Exception {
		ActivityController<ShopViewContainer> c = favouriteShop(0);
		// Reads the fragment's ShopData by reflection, so a second address can be added to the
		// shop it shows.
		ShopData shopData = ReflectionHelpers.getField(c.get().getSupportFragmentManager().findFragmentByTag("shopView"), "shopData");
		// The added address is HTML; the picker is expected to show it without the paragraph tags.
		shopData.shopAddresses.put(new JSONObject().put("address", "<p>7 Silom Rd, Bangkok</p>").put("latitude", "13.7246").put("longitude", "100.5293"));
		// Clearing the dialogs first means a missing picker reads as null instead of an earlier
		// dialog.
		ShadowAlertDialog.reset();
		c.get().findViewById(R.id.shop_contact_map_frame).performClick();
		AppRun.settle();
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("no address picker", picker);
		assertEquals("7 Silom Rd, Bangkok", shadowOf(picker).getItems()[1].toString());
		shadowOf(picker).clickOnItem(1);
		// Picking the second address opens the map at that address's coordinates.
		assertTrue(shadowOf(c.get()).getNextStartedActivity().getDataString().startsWith("geo:13.7246,100.5293?q="));
	}
}
