/*
 * Exercises the browsing screens end to end under Robolectric: shop and product search,
 * categories, featured lists, shop of the day, forum boards, topics and posts, the blog, and the
 * about and contact screens. Each test starts from the MainActivity that setUp builds. It moves on
 * by reading the next started intent, either directly or through AppRun.next and AppRun.launch.
 * Helpers set PullToRefreshBase's private fields to simulate a pull at either end, open action-bar
 * items through a RoboMenu, and lay ListViews out so rows can be found by their text. Some tests
 * wrap steps in AppRun.failing with a request fragment, or hold AsyncTask work in a list so they
 * decide the order in which answers arrive.
 */
package lnw;

import static lnw.AppRun.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import lnw.lnwshop.datatype.ShopData;
import lnw.lnwshoplib.FeaturedOfTheDay;
import lnw.lnwshoplib.LnwApplication;
import lnw.lnwshoplib.MainActivity;
import lnw.lnwshoplib.R;
import lnw.lnwshoplib.SearchViews;
import lnw.lnwshoplib.datatype.TabType;
import mike.utils.BackService;
import mike.utils.MikeUtils;

import org.json.JSONObject;

@RunWith(RobolectricTestRunner.class)
public class BrowseJobsTest {

	/**
	 * The activity under test. setUp assigns it for each test, and
	 * productSearchEverywhereReadsTheResultPageAndSitemaps replaces it with one built through its
	 * own controller.
	 */
	MainActivity main;

	@Before
	public void setUp() {
		StandInServer.reset();
		// searchFlag is a static field, so a value left by an earlier test in the same process
		// would survive into this one; it is cleared before the activity starts.
		MainActivity.searchFlag = false;
		main = AppRun.start();
		// Drains every intent started while the activity opened. Later getNextStartedActivity
		// calls then see only what the test itself triggers.
		while (shadowOf(main).getNextStartedActivity() != null) { /* the permission request */ }
	}

	/**
	 * Picks the tab's view by the enum's ordinal, so the array must list the ids in TabType's
	 * declaration order. A constant beyond the array's five entries throws
	 * ArrayIndexOutOfBoundsException.
	 */
	void tab(TabType t) {
		main.findViewById(new int[]{R.id.tab_news, R.id.tab_shops, R.id.tab_lnwshop, R.id.tab_forum, R.id.tab_account}[t.ordinal()]).performClick();
		AppRun.settle();
	}

	/** What the system does with a query typed in the Shops tab's search box (MainActivity is singleTop). */
	<T extends Activity> T searchFromShopsTab(String q) {
		// onNewIntent is protected, so it is called by reflection; a singleTop activity receives a
		// search submitted while it is on top this way. The result type T is whatever the caller
		// assigns, so a wrong type fails with a ClassCastException at the call site.
		ReflectionHelpers.callInstanceMethod(main, "onNewIntent",
				ClassParameter.from(Intent.class, new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, q)));
		return AppRun.next(main);
	}

	/**
	 * Simulates a pull at the list's end without touch events. It sets the library's private mode
	 * and state fields as a drag would leave them, then calls the registered refresh listener
	 * directly. reload below differs only in PULL_FROM_START. If the library renames these fields,
	 * both helpers fail with a reflection error.
	 */
	static void pull(PullToRefreshBase<?> v) {
		ReflectionHelpers.setField(v, "mCurrentMode", PullToRefreshBase.Mode.PULL_FROM_END);
		ReflectionHelpers.setField(v, "mState", PullToRefreshBase.State.REFRESHING);
		PullToRefreshBase.OnRefreshListener l = ReflectionHelpers.getField(v, "mOnRefreshListener");
		l.onRefresh(v);
		AppRun.settle();
	}

	/** The "more" row at the list's end: the loaded count, then what a pull shows. */
	static String more(PullToRefreshBase<?> v) {
		// Joins the footer's sub-text and its private pull label with " / ", so expected strings
		// in the tests carry that separator.
		View f = ReflectionHelpers.getField(v, "mFooterLayout");
		return ((TextView) f.findViewById(com.handmark.pulltorefresh.library.R.id.pull_to_refresh_sub_text)).getText() + " / "
				+ ReflectionHelpers.getField(f, "mPullLabel");
	}

	/**
	 * getTitle returns a CharSequence, hence contentEquals. A missing title throws here rather
	 * than returning null, so the failure points at the lookup.
	 */
	static MenuItem item(Menu m, String title) {
		for (int i = 0; i < m.size(); i++)
			if (title.contentEquals(m.getItem(i).getTitle())) return m.getItem(i);
		throw new AssertionError("no menu item " + title);
	}

	/** The item of the activity's action bar with that title. */
	static MenuItem barItem(Activity a, String title) {
		// A fresh RoboMenu is filled by the activity's own onCreatePanelMenu on each call, so the
		// item reflects the menu as it is currently built.
		RoboMenu m = new RoboMenu(a);
		a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, m);
		return item(m, title);
	}

	static void menu(Activity a, String title) {
		// Goes through onMenuItemSelected with the options-panel feature id, the same path a tap
		// on an action-bar item takes.
		a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, barItem(a, title));
		AppRun.settle();
	}

	/** The list's row showing the text, laid out as on a screen. */
	static View row(ListView l, String text) {
		// Lays out and settles twice, so rows changed by work the first layout set off are laid
		// out again before the search.
		for (int k = 0; k < 2; k++) {
			AppRun.layOut(l);
			AppRun.settle();
		}
		// Only children currently laid out are searched, and texts(...).contains matches whole
		// strings, so a row outside the laid-out area is reported missing.
		for (int i = 0; i < l.getChildCount(); i++)
			if (AppRun.texts(l.getChildAt(i)).contains(text)) return l.getChildAt(i);
		throw new AssertionError("no row " + text + " in " + AppRun.texts(l));
	}

	static void clickRow(ListView l, String text) {
		View r = row(l, text);
		// The position comes from the row view and so counts header rows. The id is taken from the
		// list at that same position, matching what a real tap passes to the item-click listener.
		int pos = l.getPositionForView(r);
		l.performItemClick(r, pos, l.getItemIdAtPosition(pos));
		AppRun.settle();
	}

	static int rows(ListView l) {
		// Counts only the wrapped adapter's items, so headers and the pull footer are left out.
		// The cast fails if the list's adapter is not wrapped in a HeaderViewListAdapter.
		return ((HeaderViewListAdapter) l.getAdapter()).getWrappedAdapter().getCount();
	}

	static String started(Activity a) {
		// Consumes the next started intent; if none was started, the null turns into a
		// NullPointerException here.
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void shopSearchPagesToTheLastShop() {
		tab(TabType.Shops);
		Activity search = searchFromShopsTab("shop");
		PullToRefreshBase<ListView> l = search.findViewById(R.id.search_listview);
		// The first page holds 3 of the 4 matching shops; one pull loads the fourth, and the
		// footer's pull label then changes to its ended text.
		assertEquals(3, rows(l.getRefreshableView()));
		assertTrue(more(l), more(l).startsWith("แสดง 3 จาก 4 ร้านค้า"));
		pull(l);
		assertEquals(4, rows(l.getRefreshableView()));
		assertEquals("แสดง 4 จาก 4 ร้านค้า / โหลดร้านค้าครบแล้ว", more(l));
		clickRow(l.getRefreshableView(), "Book Corner");
		Intent shop = shadowOf(search).getNextStartedActivity();
		assertEquals("lnw.lnwshoplib.ShopViewContainer", shop.getComponent().getClassName());
		// The chosen shop travels to ShopViewContainer as a resource keyed by ShopData's class
		// string and is read back with the same key.
		assertEquals("books.shop-host.example", ((ShopData) MikeUtils.getNewResource(shop, ShopData.class.toString())).shopDomain);
		Activity books = AppRun.launch(shop);
		// This shop has no e-mail, so the contact line shows a placeholder and its frame must get
		// no click listener at all.
		assertEquals("(ไม่มีรายละเอียด)", ((TextView) books.findViewById(R.id.shop_contact_mailtext)).getText().toString());
		assertFalse("an empty e-mail takes no tap", books.findViewById(R.id.shop_contact_mail_frame).hasOnClickListeners());
	}

	static void noDialogShows() {
		// Checks every dialog shown so far, not just the latest one, so a progress dialog left
		// open by any failed load is caught.
		for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d.isShowing());
	}

	@Test
	public void aFailedShopSearchClosesItsDialogAndAPullAsksAgain() {
		tab(TabType.Shops);
		// A one-element array lets the lambda hand the activity out, because captured locals must
		// be effectively final.
		Activity[] search = new Activity[1];
		AppRun.failing("json/search/?q=shop&p=1", () -> search[0] = searchFromShopsTab("shop"));
		noDialogShows();
		PullToRefreshBase<ListView> l = search[0].findViewById(R.id.search_listview);
		// The first page failed, so the list starts empty; this pull at the end must ask for that
		// page again and get the same 3 rows as an unfailed search.
		pull(l);
		assertEquals(3, rows(l.getRefreshableView()));
		assertTrue(more(l), more(l).startsWith("แสดง 3 จาก 4 ร้านค้า"));
	}

	@Test
	public void productSearchInAShop() {
		tab(TabType.Shops);
		Activity found = searchFromShopsTab("toy land");
		clickRow(((PullToRefreshBase<ListView>) found.findViewById(R.id.search_listview)).getRefreshableView(), "Toy Land");
		// Moves past the shop screen the click opened; the in-shop search is then fed straight to
		// a new ShopViewContainer.
		AppRun.next(found);
		// The shop's search box hands its query to a new ShopViewContainer, which starts the search.
		Intent query = new Intent(RuntimeEnvironment.getApplication(), lnw.lnwshoplib.ShopViewContainer.class)
				.setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "kite");
		Activity container = Robolectric.buildActivity(lnw.lnwshoplib.ShopViewContainer.class, query).create().get();
		// After create alone, the container must already be finishing and must have started the
		// search screen, which is read as its next activity.
		assertTrue(container.isFinishing());
		Activity search = AppRun.next(container);
		// texts(search) is passed as the message so a failure prints every text on the screen.
		assertTrue(texts(search).toString(), texts(search).containsAll(List.of("Search : kite", "สินค้า 1 ชิ้น", "Dragon Kite", "159 ฿")));
		PullToRefreshBase<ListView> l = search.findViewById(R.id.search_listview);
		assertTrue(more(l), more(l).startsWith("แสดง 1 จาก 1 สินค้า"));
		clickRow(l.getRefreshableView(), "Dragon Kite");
		assertEquals("lnw.lnwshoplib.ProductView", started(search));
	}

	@Test
	public void productSearchInAShopPagesUnderOneHeader() {
		tab(TabType.Shops);
		Activity found = searchFromShopsTab("demo");
		clickRow(((PullToRefreshBase<ListView>) found.findViewById(R.id.search_listview)).getRefreshableView(), "Demo Shop");
		AppRun.next(found);
		Intent query = new Intent(RuntimeEnvironment.getApplication(), lnw.lnwshoplib.ShopViewContainer.class)
				.setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "demo");
		Activity search = AppRun.next(Robolectric.buildActivity(lnw.lnwshoplib.ShopViewContainer.class, query).create().get());
		PullToRefreshBase<ListView> l = search.findViewById(R.id.search_listview);
		// The header count is read before the pull and compared after it, so a page load that adds
		// another header fails the last assertion.
		int headers = l.getRefreshableView().getHeaderViewsCount();
		pull(l);
		// One pull must bring the rows to 33 for this query in this shop.
		assertEquals(33, rows(l.getRefreshableView()));
		assertEquals(headers, l.getRefreshableView().getHeaderViewsCount());
	}

	@Test
	public void emptySearchSaysNothingWasFound() {
		tab(TabType.Shops);
		Activity search = searchFromShopsTab("zzz");
		// The toast names the query and the page number, here page 1.
		assertEquals("no search result zzz : 1", ShadowToast.getTextOfLatestToast());
		assertTrue(texts(search).contains("ไม่พบร้านค้าที่ตรงกับการค้นหา"));
		pull(search.findViewById(R.id.search_listview));
		// After a pull on the empty result the toast count is still 1, so the pull must not show a
		// second toast.
		assertEquals(1, ShadowToast.shownToastCount());
	}

	/** Submits a query in the search screen's own search box. */
	static void submit(Activity search, String q) {
		RoboMenu m = new RoboMenu(search);
		// setQuery with submit set to true calls the SearchView's query listener as pressing
		// search would, so the screen runs the new query itself.
		search.onCreateOptionsMenu(m);
		((SearchView) m.findItem(R.id.search).getActionView()).setQuery(q, true);
		AppRun.settle();
	}

	@Test
	public void aSearchAfterAnEmptyOneShowsItsResults() {
		tab(TabType.Shops);
		Activity search = searchFromShopsTab("zzz");
		submit(search, "toy");
		// row throws if the new result is missing; the empty-result message must also be gone.
		row(((PullToRefreshBase<ListView>) search.findViewById(R.id.search_listview)).getRefreshableView(), "Toy Land");
		assertFalse(texts(search).contains("ไม่พบร้านค้าที่ตรงกับการค้นหา"));
	}

	@Test
	public void productSearchEverywhereReadsTheResultPageAndSitemaps() {
		// Builds its own MainActivity through a controller so it can be paused and resumed around
		// a first search. main is replaced and its startup intents are drained again.
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup();
		main = c.get();
		while (shadowOf(main).getNextStartedActivity() != null) { /* the permission request */ }
		tab(TabType.Shops);
		ReflectionHelpers.callInstanceMethod(main, "onNewIntent", ClassParameter.from(Intent.class, new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "toys")));
		c.pause();
		// The first search screen goes through its whole lifecycle to destroy before main resumes,
		// as when the user goes back.
		Robolectric.buildActivity(SearchViews.class, shadowOf(main).getNextStartedActivity()).setup().pause().stop().destroy(); // a first search, then back
		c.resume();
		// After that round trip the home button must still show as up, since clicking home is what
		// switches the Shops tab to product search; the title confirms the switch.
		assertTrue("home stays the mode toggle", (main.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		shadowOf(main).clickMenuItem(android.R.id.home);
		assertEquals("Search Product", main.getTitle().toString());
		Activity search = searchFromShopsTab("kite");
		ListView l = ((PullToRefreshBase<ListView>) search.findViewById(R.id.search_listview)).getRefreshableView();
		row(l, "Dragon Kite").performClick();
		Intent product = shadowOf(search).getNextStartedActivity();
		assertEquals("lnw.lnwshoplib.ProductView", product.getComponent().getClassName());

		// A query naming a shop finds its sitemap; every product in it gets a row.
		RoboMenu m = new RoboMenu(search);
		// A query naming a shop, sent on the same screen, must list every product of that shop's
		// sitemap and set the title from the new query.
		search.onCreateOptionsMenu(m);
		((SearchView) m.findItem(R.id.search).getActionView()).setQuery("Toy Land", true);
		AppRun.settle();
		row(l, "Yo-yo");
		row(l, "Dragon Kite");
		assertEquals("Search : Toy Land", search.getTitle().toString());
	}

	/** Searches products everywhere: the Shops tab's home icon switches to products first. */
	Activity searchEverywhere(String q) {
		tab(TabType.Shops);
		shadowOf(main).clickMenuItem(android.R.id.home);
		// Fails fast if the home click did not switch to product search, before any query is sent.
		assertEquals("Search Product", main.getTitle().toString());
		return searchFromShopsTab(q);
	}

	/** Runs the loads held so far, as their answers come in. */
	static void answer(List<Runnable> loads) {
		// The list is copied and cleared before running, because the runs can queue further loads
		// into the same list. Those wait for the next call instead of changing the list while it
		// is iterated.
		List<Runnable> now = new ArrayList<>(loads);
		loads.clear();
		now.forEach(Runnable::run);
		AppRun.settle();
	}

	@Test
	public void productSearchEverywhereFailedShopLookupAndPull() {
		Activity[] search = new Activity[1];
		// The lookup of the product's shop fails, so its row shows the load-failure text; row runs
		// inside the same block, so the rows are laid out before failing returns.
		AppRun.failing("json/search?q=toys.shop-host.example", () -> {
			search[0] = searchEverywhere("kite");
			row(((PullToRefreshBase<ListView>) search[0].findViewById(R.id.search_listview)).getRefreshableView(), "[ขออภัย] โหลดข้อมูลสินค้าชิ้นนี้ไม่สำเร็จ");
		});
		PullToRefreshBase<ListView> l = search[0].findViewById(R.id.search_listview);
		pull(l);
		// With no further page to load, the pull must end at once rather than leave the list
		// refreshing.
		assertFalse("nothing more to page in: the pull ends", l.isRefreshing());
	}

	@Test
	public void productSearchEverywhereRowsWaitingOnOneShopGetTheirOwnProducts() {
		List<Runnable> loads = new ArrayList<>();
		// Every AsyncTask goes into loads instead of running, so the test decides when each answer
		// arrives and in what order.
		ShadowPausedAsyncTask.overrideExecutor(loads::add);
		Activity search = searchEverywhere("pin 0");
		answer(loads); // the result page links nine products of one shop
		ListView l = ((PullToRefreshBase<ListView>) search.findViewById(R.id.search_listview)).getRefreshableView();
		row(l, "Loading..."); // the rows drawn: the first asks for the shop, the others wait on it
		answer(loads); // the shop is found; each row's product is asked for
		// getView is called for the first data row again with no view to recycle, redrawing it
		// once its shop is known.
		l.getAdapter().getView(l.getHeaderViewsCount(), null, l); // the first row drawn again, as after a scroll
		answer(loads);
		// Rows 01 and 09 must each show their own product, not the product of the row that asked
		// for the shop.
		row(l, "Demo Pin 01");
		row(l, "Demo Pin 09");
	}

	@Test
	public void aNewProductQueryDropsTheLoadsOfTheLastOne() {
		List<Runnable> loads = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(loads::add);
		Activity search = searchEverywhere("Toy Land");
		answer(loads); // the result page: Toy Land's sitemap is asked for
		submit(search, "kite");
		// With loads held, index 0 is the old query's sitemap request and index 1 the new result
		// page. Running them in reverse makes the stale answer arrive last.
		Runnable sitemap = loads.get(0), kite = loads.get(1);
		kite.run();
		AppRun.settle();
		sitemap.run(); // the old sitemap answers after the new result page
		AppRun.settle();
		// Only the new query's single row remains, so the late sitemap answer added no rows.
		assertEquals(1, rows(((PullToRefreshBase<ListView>) search.findViewById(R.id.search_listview)).getRefreshableView()));
	}

	@Test
	public void categoriesListTheShopsOfACategory() {
		tab(TabType.Shops);
		ListView cats = main.findViewById(R.id.listview_categories);
		// The category list is read from the Shops tab without a click, so the categories must
		// already be loaded when the tab opens.
		assertTrue(AppRun.texts(cats).containsAll(List.of("Fashion", "Toys & Games", "Books")));
		clickRow(cats, "Toys & Games");
		assertEquals("Toys & Games", main.getTitle().toString());
		PullToRefreshBase<ListView> shops = main.findViewById(R.id.search_listview_content);
		assertTrue(AppRun.texts(shops).toString(), AppRun.texts(shops).containsAll(List.of("Educational toys", "Toy Land", "Toys for every age.")));
		// This category has one shop, and its row also shows the shop's description lines.
		assertTrue(more(shops), more(shops).startsWith("แสดง 1 จาก 1 ร้านค้า"));
		clickRow(shops.getRefreshableView(), "Toy Land");
		Intent shop = shadowOf(main).getNextStartedActivity();
		assertEquals("lnw.lnwshoplib.ShopViewContainer", shop.getComponent().getClassName());
		// The shop passed on is identified by its id, read back with ShopData's class string as
		// the key.
		assertEquals("20002", ((ShopData) MikeUtils.getNewResource(shop, ShopData.class.toString())).shopID);
	}

	@Test
	public void aCategorysFailedPagesCloseTheDialogAndAreAskedForAgain() {
		tab(TabType.Shops);
		ListView cats = main.findViewById(R.id.listview_categories);
		// The first page fails when the category opens, so the dialog must close; going back and
		// opening the category again loads it.
		AppRun.failing("category_id=14&p=1", () -> clickRow(cats, "Toys & Games"));
		noDialogShows();
		main.onBackPressed();
		AppRun.settle();
		clickRow(cats, "Toys & Games");
		PullToRefreshBase<ListView> shops = main.findViewById(R.id.search_listview_content);
		AppRun.failing("category_id=14&p=2", () -> pull(shops));
		// The list returned by failing for this second pull must again contain the page-2 request,
		// while the row count stays at the first page's single shop.
		assertTrue(AppRun.failing(null, () -> pull(shops)).stream().anyMatch(u -> u.endsWith("category_id=14&p=2")));
		assertEquals(1, rows(shops.getRefreshableView()));
	}

	@Test
	public void featuredListPagesTheShopsProducts() {
		// cup_viewall opens the featured list, which is the next activity main started.
		main.findViewById(R.id.cup_viewall).performClick();
		Activity list = AppRun.next(main);
		assertTrue(texts(list).toString(), texts(list).containsAll(List.of("สินค้าแนะนำ", "Wooden Train", "Picture Book ABC", "Cotton Socks", "Puzzle 100 pcs")));
		PullToRefreshBase<ListView> l = list.findViewById(R.id.featured_listview);
		pull(l);
		assertEquals("แสดง 4 จาก 4 สินค้า / โหลดสินค้าครบแล้ว", more(l));
		// The list's tag becomes "ended" once every product is loaded, and the test reads that tag
		// as the end marker.
		assertEquals("ended", l.getTag());
		row(l.getRefreshableView(), "Wooden Train").performClick();
		assertEquals("lnw.lnwshoplib.ProductView", started(list));
	}

	@Test
	public void aFailedFeaturedPageIsAskedForAgain() {
		main.findViewById(R.id.cup_viewall).performClick();
		Activity list = AppRun.next(main);
		PullToRefreshBase<ListView> l = list.findViewById(R.id.featured_listview);
		AppRun.failing("/json/showroom/recommend/2", () -> pull(l));
		// The page that failed on the previous pull must be requested again, and the tag is still
		// "ended" once it loads.
		assertTrue(AppRun.failing(null, () -> pull(l)).stream().anyMatch(u -> u.endsWith("/json/showroom/recommend/2")));
		assertEquals("ended", l.getTag());
	}

	@Test
	public void shopOfTheDayByMonth() {
		// The shop-of-the-day block is the platform build's; this branded build hides it but keeps its "view all" wired.
		assertEquals(View.GONE, main.findViewById(R.id.lnwoftheday_ll).getVisibility());
		main.findViewById(R.id.viewall_lnwoftheday).performClick();
		Activity days = AppRun.next(main);
		Calendar c = Calendar.getInstance();
		// The month header is built with the same MikeUtils helpers; Calendar.MONTH counts from 0,
		// so May gives 4 and 5 is passed.
		String thisMonth = MikeUtils.getThaiMonth(c.get(Calendar.MONTH) + 1) + " " + MikeUtils.getThaiYear(c.get(Calendar.YEAR));
		PullToRefreshBase<ListView> l = days.findViewById(R.id.featured_lnwoftheday_list);
		assertEquals(thisMonth, AppRun.texts(l).get(0));
		int loaded = rows(l.getRefreshableView());
		pull(l);
		// The pull must add at least 28 rows beyond those already loaded.
		assertTrue(rows(l.getRefreshableView()) > loaded + 27);
		// The day row is found by today's day of month as text, for example "7";
		// texts(...).contains matches whole strings, so "7" does not match "17".
		clickRow(l.getRefreshableView(), String.valueOf(c.get(Calendar.DAY_OF_MONTH)));
		assertEquals("lnw.lnwshoplib.ShopViewContainer", started(days));
	}

	@Test
	public void aShopOfTheDayRowShowsTheDescriptionAfterAnEmptyOne() throws Exception {
		main.findViewById(R.id.viewall_lnwoftheday).performClick();
		FeaturedOfTheDay days = AppRun.next(main);
		ListView l = ((PullToRefreshBase<ListView>) days.findViewById(R.id.featured_lnwoftheday_list)).getRefreshableView();
		ListAdapter a = ((HeaderViewListAdapter) l.getAdapter()).getWrappedAdapter();
		JSONObject day = (JSONObject) a.getItem(1); // the month's first day after its header
		// Builds row 1 from a copy of the day with an empty text, made through toString so the
		// adapter's item stays unchanged. That view is then recycled for the real day, whose
		// description must show again.
		View row = days.getView(1, null, new JSONObject(day.toString()).put("text", ""), LayoutInflater.from(days), l);
		row = a.getView(1, row, l); // that row recycled for the day as loaded
		assertEquals(View.VISIBLE, row.findViewById(R.id.viewall_oftheday_shopdesc).getVisibility());
	}

	@Test
	public void forumBoardsTopicsAndPagedComments() {
		tab(TabType.Forum);
		// The board list is the first child of the Forum fragment's root view, so this lookup
		// depends on that layout.
		ListView boards = (ListView) ((android.view.ViewGroup) main.getSupportFragmentManager().findFragmentByTag("Forum").getView()).getChildAt(0);
		assertTrue(AppRun.texts(boards).containsAll(List.of("Q&A", "Talk", "Merchants")));
		clickRow(boards, "Talk");
		Activity topics = AppRun.next(main);
		PullToRefreshBase<ListView> tl = topics.findViewById(R.id.pull_refresh_list);
		assertTrue(texts(topics).containsAll(List.of("Talk", "Chat with other members", "Toy swap", "Favourite toys this year")));
		clickRow(tl.getRefreshableView(), "Toy swap");
		Activity topic = AppRun.next(topics);
		assertTrue(texts(topic).toString(), texts(topic).containsAll(List.of("Toy swap", "Ton", "21 comments", "pages 1 of 2")));
		ListView comments = topic.findViewById(R.id.comment_list);
		// The first page shows 20 of the topic's 21 comments.
		assertEquals(20, rows(comments));

		// The topic also hands its URL to BackService, which Android would start and which stops once it replied.
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("https://api.storefront.example/json/topic/505", service.getDataString());
		// startCommand with flags 0 and start id 1 runs the service as Android would; after
		// settling, it must have stopped itself.
		BackService back = Robolectric.buildService(BackService.class, service).create().startCommand(0, 1).get();
		AppRun.settle();
		assertTrue(shadowOf(back).isStoppedBySelf());

		// Next shows the one remaining comment and must be hidden on the last page.
		topic.findViewById(R.id.NextButton).performClick();
		AppRun.settle();
		assertEquals("pages 2 of 2", ((TextView) topic.findViewById(R.id.pageShowBtn)).getText().toString());
		assertEquals(1, rows(comments));
		assertEquals(View.INVISIBLE, topic.findViewById(R.id.NextButton).getVisibility());
	}

	@Test
	public void topicsOpenedWithAStaleCountOrWithoutTheirShop() {
		// a message opens its topic with a reply count of 0; Toy swap's 21 take two pages
		mike.utils.MikeHub.openTopicAndComment(main, null, "unpin", "505", "0", null);
		Activity topic = AppRun.next(main);
		// The count of 0 passed in is not used for paging: the topic's own 21 comments give two
		// pages.
		assertTrue(texts(topic).toString(), texts(topic).containsAll(List.of("Toy swap", "21 comments", "pages 1 of 2")));
		assertEquals(View.VISIBLE, topic.findViewById(R.id.NextButton).getVisibility());

		// Mai, who started the topic, has no avatar on her comment, and the topic is opened without shop data
		mike.utils.MikeHub.openTopicAndComment(main, "Which size for a 4 year old?", "unpin", "202", "2", null);
		ListView comments = AppRun.next(main).findViewById(R.id.comment_list);
		row(comments, "Shop Sample");
		// The author's name appears twice in the comment list, once on the topic and once on the
		// author's comment.
		assertEquals(texts(comments).toString(), 2, java.util.Collections.frequency(texts(comments), "Mai"));

		// the shop's server cannot be reached
		mike.utils.MikeHub.openTopicAndComment(main, "Toy swap", "unpin", "505", "21", new ShopData("gone.example"));
		AppRun.next(main);
		// The unreachable shop server must leave no dialog showing and must show the load-error
		// toast.
		assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
		assertEquals("การโหลดข้อมูลผิดพลาด", ShadowToast.getTextOfLatestToast());
	}

	/** A pull at the list's start, which reloads it. */
	static void reload(PullToRefreshBase<?> v) {
		// The same as pull, but at the start, which the list's refresh listener sees as a reload.
		ReflectionHelpers.setField(v, "mCurrentMode", PullToRefreshBase.Mode.PULL_FROM_START);
		ReflectionHelpers.setField(v, "mState", PullToRefreshBase.State.REFRESHING);
		((PullToRefreshBase.OnRefreshListener) ReflectionHelpers.getField(v, "mOnRefreshListener")).onRefresh(v);
		AppRun.settle();
	}

	@Test
	public void aReloadedBoardPagesOnFromItsSecondPage() {
		// 25 more topics in Talk, so that its 27 take two pages
		for (int n = 1; n <= 25; n++)
			new mike.utils.mikeHTTP(List.of(new androidx.core.util.Pair<>("forum_id", "28"), new androidx.core.util.Pair<>("topic_title", "Swap " + n),
					new androidx.core.util.Pair<>("post_text", "Anyone?")), new lnw.lnwshoplib.interfaces.MikeHTTPInterface())
					.execute("https://api.shop.example/json/topic_new?_lnwaccs=" + AppRun.SESSION);
		AppRun.settle();
		// The 25 posts to forum 28 are settled before the board opens, so it holds 27 topics: 20
		// on the first page and 7 after one pull.
		PullToRefreshBase<ListView> tl = board("Talk").findViewById(R.id.pull_refresh_list);
		assertEquals(20, rows(tl.getRefreshableView()));
		pull(tl);
		assertEquals(27, rows(tl.getRefreshableView()));
		// A reload returns the list to the first 20 topics.
		reload(tl);
		assertEquals(20, rows(tl.getRefreshableView()));
		// The next pull must ask for page 2 again rather than continue from page 3.
		pull(tl);
		assertEquals(27, rows(tl.getRefreshableView()));
	}

	@Test
	public void boardsThatFailToLoadSaySo() {
		// a board the server does not know
		AppRun.launch(new Intent(main, lnw.lnwshoplib.ForumTopicViewContainer.class).putExtra("topic_id", "99"));
		// An unknown topic id must leave no dialog showing and must toast the load error.
		assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
		assertEquals("การโหลดข้อมูลผิดพลาด", ShadowToast.getTextOfLatestToast());

		// a shop's board whose server cannot be reached, loaded again by a pull
		ShadowToast.reset();
		// The toasts were reset just before this, so the next check reads this load's toast and
		// not the first one's.
		Intent shop = new Intent(main, lnw.lnwshoplib.ForumTopicViewContainer.class);
		MikeUtils.setNewResource(ShopData.class.toString(), new ShopData("gone.example"), shop);
		PullToRefreshBase<ListView> tl = AppRun.launch(shop).findViewById(R.id.pull_refresh_list);
		assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
		assertEquals("การโหลดข้อมูลผิดพลาด", ShadowToast.getTextOfLatestToast());
		reload(tl);
		// The reload after the failed load must end with the list no longer refreshing.
		assertFalse(tl.isRefreshing());
	}

	/**
	 * Opens a board by its name in the Forum tab and returns the topics screen main started.
	 */
	Activity board(String name) {
		tab(TabType.Forum);
		clickRow((ListView) ((android.view.ViewGroup) main.getSupportFragmentManager().findFragmentByTag("Forum").getView()).getChildAt(0), name);
		return AppRun.next(main);
	}

	@Test
	public void postANewTopic() {
		// Logs in first so the new-topic item opens the editor; for a guest it opens LoginView, as
		// emptyPostsAreRefusedAndGuestsMustLogIn checks.
		AppRun.login(main);
		Activity topics = board("Merchants");
		// The item is looked up by its title "forum_topic", and it must carry an icon.
		assertTrue("the new-topic button shows an icon", barItem(topics, "forum_topic").getIcon() != null);
		menu(topics, "forum_topic");
		Intent newTopic = shadowOf(topics).getNextStartedActivity();
		Activity edit = AppRun.launch(newTopic);
		((EditText) edit.findViewById(R.id.topic_title_input)).setText("Opening hours");
		((EditText) edit.findViewById(R.id.post_text)).setText("When do you ship on holidays?");
		menu(edit, "Send");
		assertEquals("Post Success", ShadowToast.getTextOfLatestToast());
		assertTrue(edit.isFinishing());
		// Robolectric does not deliver the editor's result to the topics screen, so it is fed back
		// by hand; the list must then show the new topic.
		shadowOf(topics).receiveResult(newTopic, shadowOf(edit).getResultCode(), null);
		AppRun.settle();
		clickRow(((PullToRefreshBase<ListView>) topics.findViewById(R.id.pull_refresh_list)).getRefreshableView(), "Opening hours");
		Activity topic = AppRun.next(topics);
		assertTrue(texts(topic).containsAll(List.of("Opening hours", "Somchai", "0 comment")));
	}

	@Test
	public void replyToATopic() {
		AppRun.login(main);
		Activity topics = board("Q&A");
		clickRow(((PullToRefreshBase<ListView>) topics.findViewById(R.id.pull_refresh_list)).getRefreshableView(), "How do I report a payment?");
		Activity topic = AppRun.next(topics);
		assertTrue(texts(topic).contains("1 comment"));
		assertTrue("the post button shows an icon", barItem(topic, "topic_post").getIcon() != null);
		menu(topic, "topic_post");
		Intent reply = shadowOf(topic).getNextStartedActivity();
		Activity edit = AppRun.launch(reply);
		assertTrue(texts(edit).contains("How do I report a payment?"));
		((EditText) edit.findViewById(R.id.post_text)).setText("From 9 to 5.");
		menu(edit, "Send");
		assertEquals("Post Success", ShadowToast.getTextOfLatestToast());
		// Once the reply's result comes back, the topic must show 2 comments in both its count and
		// its rows.
		shadowOf(topic).receiveResult(reply, shadowOf(edit).getResultCode(), null);
		AppRun.settle();
		assertTrue(texts(topic).toString(), texts(topic).contains("2 comments"));
		assertEquals(2, rows((ListView) topic.findViewById(R.id.comment_list)));
	}

	@Test
	public void emptyPostsAreRefusedAndGuestsMustLogIn() {
		Activity topics = board("Q&A");
		menu(topics, "forum_topic");
		// For a guest, the new-topic item opens LoginView instead of the editor.
		assertEquals("lnw.lnwshoplib.LoginView", started(topics));

		AppRun.login(main);
		menu(topics, "forum_topic");
		Activity edit = AppRun.launch(shadowOf(topics).getNextStartedActivity());
		((EditText) edit.findViewById(R.id.post_text)).setText("No title");
		// A missing title is refused with a toast, and the progress dialog is not left showing.
		menu(edit, "Send");
		assertEquals("กรุณาใส่ชื่อเรื่อง", ShadowToast.getTextOfLatestToast());
		assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
		((EditText) edit.findViewById(R.id.topic_title_input)).setText("Title");
		((EditText) edit.findViewById(R.id.post_text)).setText("  ");
		// A body of only spaces is refused as empty, and the editor must stay open.
		menu(edit, "Send");
		assertEquals("กรุณากรอกรายละเอียดก่อน กดส่ง", ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());
	}

	@Test
	public void theEditorLeftBeforeTheProfileLoads() {
		// a saved login: the profile is not loaded yet when the editor opens
		LnwApplication app = (LnwApplication) main.getApplication();
		// Marks the session as logged in without loading the profile.
		MikeUtils.setLoginStatus(app, main, true, AppRun.SESSION);
		Activity topics = board("Q&A");
		menu(topics, "forum_topic");
		// The editor is created and destroyed at once; after settling, the profile must still
		// arrive in userData.
		Robolectric.buildActivity(lnw.lnwshoplib.CommentEdit.class, shadowOf(topics).getNextStartedActivity()).create().destroy();
		AppRun.settle();
		assertEquals("Somchai", app.userData.name);
	}

	@Test
	public void blogFeedOpensAPostToShare() {
		tab(TabType.News);
		PullToRefreshBase<ListView> feed = main.findViewById(R.id.blog_listview);
		row(feed.getRefreshableView(), "Shop of the month: Toy Land");
		assertTrue(AppRun.texts(feed).containsAll(List.of("New shop tools this month", "Editor in ร้านค้าเทพ", "Selling online: five tips", "Nok in e-commerce")));
		clickRow(feed.getRefreshableView(), "Selling online: five tips");
		Activity post = AppRun.next(main);
		assertEquals("Selling online: five tips", post.getTitle().toString());
		// The WebView is read from the blog fragment's private myWeb field, and the page is the
		// data last passed to loadDataWithBaseURL.
		android.webkit.WebView web = ReflectionHelpers.getField(((androidx.fragment.app.FragmentActivity) post).getSupportFragmentManager().findFragmentByTag("blogView"), "myWeb");
		String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
		assertTrue(page, page.contains("Good photos sell.") && page.contains("Nok") && page.contains("blog2.jpg"));
		menu(post, "Share");
		// Share starts a chooser, so the actual share intent is its EXTRA_INTENT, which carries
		// the post's link.
		Intent share = shadowOf(post).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("https://blog.store.example/2024/05/five-tips/", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void offlineBlogSaysNoInternet() {
		// A null active network makes the News tab show the no-connection message instead of the
		// feed.
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		tab(TabType.News);
		List<String> shown = texts(main);
		assertTrue(shown.contains("ไม่สามารถเชื่อมต่ออินเทอร์เน็ตได้"));
		assertFalse(shown.contains("New shop tools this month"));
	}

	@Test
	public void blogFeedThatCannotLoadClosesItsDialog() {
		AppRun.failing("", () -> tab(TabType.News));
		assertEquals("download blog data fail", ShadowToast.getTextOfLatestToast());
		assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void blogItemWithoutContentIsRead() throws Exception {
		String feed = "<rss><channel><title>Store blog</title><item><title>Short note</title><link>https://blog.store.example/note/</link>"
				+ "<pubDate>Mon, 20 May 2024 09:00:00 +0700</pubDate><dc:creator>Nok</dc:creator><category>e-commerce</category></item></channel></rss>";
		// The inner parser is built from a BlogView instance and fed an item with no content
		// element; it must still return the item and its title.
		List<lnw.lnwshoplib.datatype.BlogEntry> items = new lnw.lnwshoplib.BlogView().new BlogLnwXmlParser().parse(new java.io.ByteArrayInputStream(feed.getBytes("UTF-8")));
		assertEquals("Short note", items.get(0).title);
	}

	@Test
	public void blogPostShowsTextAfterItsImageWhateverItsDateForm() {
		lnw.lnwshoplib.datatype.BlogEntry post = new lnw.lnwshoplib.datatype.BlogEntry();
		post.title = "Packing tips";
		post.link = "https://blog.store.example/2024/05/packing/";
		post.pubDate = "20 May 2024 09:00:00 +0700"; // RSS may leave the weekday out
		post.creator = "Nok";
		post.content = "<p><img src=\"https://images.storefront.example/blog1.png\" /></p><p>Wrap it well.<br/>Ship it fast.</p>";
		Intent i = new Intent(main, lnw.lnwshoplib.BlogContentView.class);
		// The entry reaches BlogContentView as a resource keyed by its class string.
		MikeUtils.setNewResource(post.getClass().toString(), post, i);
		androidx.fragment.app.FragmentActivity page = AppRun.launch(i);
		android.webkit.WebView web = ReflectionHelpers.getField(page.getSupportFragmentManager().findFragmentByTag("blogView"), "myWeb");
		String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
		// The text after the image and the date must both appear, even though the date has no
		// weekday.
		assertTrue(html, html.contains("Wrap it well.") && html.contains("20 May 2024"));
	}

	@Test
	public void blogPostSharesAfterTheScreenIsRecreated() {
		tab(TabType.News);
		clickRow(((PullToRefreshBase<ListView>) main.findViewById(R.id.blog_listview)).getRefreshableView(), "Selling online: five tips");
		ActivityController<lnw.lnwshoplib.BlogContentView> post = Robolectric.buildActivity(lnw.lnwshoplib.BlogContentView.class, shadowOf(main).getNextStartedActivity()).setup();
		// recreate tears the activity down and builds it again, so the share item must still find
		// the post's link afterwards.
		post.recreate();
		menu(post.get(), "Share");
		Intent share = shadowOf(post.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("https://blog.store.example/2024/05/five-tips/", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void aboutShowsVersionStoreAndPrivacy() throws Exception {
		tab(TabType.News);
		menu(main, "about us");
		Activity about = AppRun.next(main);
		// The expected version line is built from the package's installed versionName.
		String version = main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionName;
		assertTrue(texts(about).contains("version " + version));
		about.findViewById(R.id.about_rate).performClick();
		// Rate opens the store URI for this package's id, and privacy opens MikeUtils' policy
		// link.
		assertEquals("market://details?id=" + main.getPackageName(), shadowOf(about).getNextStartedActivity().getDataString());
		about.findViewById(R.id.about_privacy).performClick();
		assertEquals(MikeUtils.getPrivacyPolicyLink(), shadowOf(about).getNextStartedActivity().getDataString());
		menu(about, "contact us");
		assertEquals("lnw.lnwshoplib.LnwContact", started(about));
	}

	@Test
	public void contactUsSendsAMessageToThePlatform() {
		AppRun.login(main);
		tab(TabType.News);
		menu(main, "about us");
		Activity about = AppRun.next(main);
		menu(about, "contact us");
		lnw.lnwshoplib.LnwContact contact = AppRun.next(about);
		assertEquals("somchai@mail.test", ((EditText) contact.findViewById(R.id.shop_message_email)).getText().toString());
		// Sending with an empty subject is refused with a toast.
		contact.onSendContactInfo();
		assertEquals("Subject Require", ShadowToast.getTextOfLatestToast());
		((EditText) contact.findViewById(R.id.shop_message_subject)).setText("App idea");
		((EditText) contact.findViewById(R.id.shop_message_message)).setText("Please add a wish list.");
		// With a subject and a message filled in, the send must post and toast success.
		contact.onSendContactInfo();
		AppRun.settle();
		assertEquals("Post Success", ShadowToast.getTextOfLatestToast());
		// Loading the user's messages afterwards must show the platform's reply, which quotes the
		// subject.
		MikeUtils.loadUserMessage(contact, null);
		AppRun.settle();
		assertTrue(((LnwApplication) contact.getApplication()).msgs.toString().contains("received your message [b]App idea"));
	}
}
