/*
 * Robolectric tests of MainActivity's tabbed main screen. Each test first calls
 * StandInServer.reset(), clears the static MainActivity.searchFlag and starts the activity through
 * AppRun.start. It then clicks tab buttons or sends intents, and checks which fragment is held
 * under each TabType name or which activity intent was started. Each action is followed by
 * AppRun.settle before fragments, dialogs or lists are checked. Started activities are read from
 * the shadow's queue, where each getNextStartedActivity call takes one intent in order, so every
 * click is checked against exactly the intent it started.
 */
package lnw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import lnw.lnwshoplib.AccountInfoView;
import lnw.lnwshoplib.BlogView;
import lnw.lnwshoplib.CartBasketView;
import lnw.lnwshoplib.FeatureView;
import lnw.lnwshoplib.ForumView;
import lnw.lnwshoplib.HistoryView;
import lnw.lnwshoplib.LnwApplication;
import lnw.lnwshoplib.LoginView;
import lnw.lnwshoplib.MainActivity;
import lnw.lnwshoplib.MeView;
import lnw.lnwshoplib.OrderSelctShopView;
import lnw.lnwshoplib.R;
import lnw.lnwshoplib.SearchViewCategories;
import lnw.lnwshoplib.SearchViewContent;
import lnw.lnwshoplib.SearchViews;
import lnw.lnwshoplib.ShopViewContainer;
import lnw.lnwshoplib.datatype.TabType;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	MainActivity main;

	@Before
	public void setUp() {
		StandInServer.reset();
		// searchFlag is static, so a value set by an earlier test in the same JVM would otherwise
		// carry over into the new activity.
		MainActivity.searchFlag = false;
		main = AppRun.start();
	}

	Fragment tab(TabType t) {
		// The fragment is found by the enum constant's name as its tag; for a tab never opened
		// this returns null, so the instanceof checks fail instead of throwing.
		return main.getSupportFragmentManager().findFragmentByTag(t.name());
	}

	@Test
	public void opensOnTheShopTabWithItsProducts() {
		assertTrue(tab(TabType.LnwShop) instanceof FeatureView);
		assertTrue(tab(TabType.LnwShop).isVisible());
		assertTrue(AppRun.screen(main), AppRun.texts(main.getWindow().getDecorView()).contains("Wooden Train"));
	}

	@Test
	public void eachTabShowsItsScreenAndIsKept() {
		// Index i is used both as TabType.values()[i] and as the expected app.currentTab, so the
		// buttons must stay in the enum's order and line up one to one with the screens array;
		// reordering either breaks the pairing.
		int[] buttons = {R.id.tab_news, R.id.tab_shops, R.id.tab_lnwshop, R.id.tab_forum, R.id.tab_account};
		Class<?>[] screens = {BlogView.class, MainActivity.ShopsTab.class, FeatureView.class, ForumView.class, MeView.class};
		LnwApplication app = (LnwApplication) main.getApplication();
		for (int i = 0; i < buttons.length; i++) {
			main.findViewById(buttons[i]).performClick();
			AppRun.settle();
			Fragment f = tab(TabType.values()[i]);
			assertTrue(screens[i].isInstance(f));
			assertTrue(f.isVisible());
			assertEquals(i, app.currentTab);
		}
		// After the loop, the Shops tab's own child manager must hold SearchViewCategories in
		// container_framelayout as its starting screen.
		Fragment categories = tab(TabType.Shops).getChildFragmentManager().findFragmentById(R.id.container_framelayout);
		assertTrue(categories instanceof SearchViewCategories);
	}

	@Test
	public void backLeavesAnOpenedCategoryBeforeTheApp() {
		main.findViewById(R.id.tab_shops).performClick();
		AppRun.settle();
		MainActivity.ShopsTab shops = (MainActivity.ShopsTab) tab(TabType.Shops);
		SearchViewContent category = new SearchViewContent();
		android.os.Bundle args = new android.os.Bundle();
		args.putInt("catID", 13);
		category.setArguments(args);
		// The test expects a single back press after this replacement to bring
		// SearchViewCategories back and leave the activity running, rather than closing the app.
		shops.replaceFragment(category, true);
		main.onBackPressed();
		AppRun.settle();
		assertTrue(shops.getChildFragmentManager().findFragmentById(R.id.container_framelayout) instanceof SearchViewCategories);
		assertFalse(main.isFinishing());
	}

	/** Opens a category in the Shops tab and goes back to the categories. */
	void openACategoryAndBack() {
		SearchViewContent category = new SearchViewContent();
		android.os.Bundle args = new android.os.Bundle();
		args.putInt("catID", 14);
		category.setArguments(args);
		((MainActivity.ShopsTab) tab(TabType.Shops)).replaceFragment(category, true);
		// Settling before the back press puts the replacement in place first, so back undoes it
		// instead of acting on the categories screen.
		AppRun.settle();
		main.onBackPressed();
		AppRun.settle();
	}

	@Test
	public void categoriesComeBackOnceAfterAFailedLoad() {
		AppRun.failing("json/category/0", () -> {
			main.findViewById(R.id.tab_shops).performClick();
			AppRun.settle();
		});
		// Every dialog shown while the load failed must be closed; a progress dialog left open
		// would fail here.
		for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse("a failed load closes its dialog", d.isShowing());
		openACategoryAndBack();
		// After the failed first load, leaving a category and coming back must fill the categories
		// list, with three rows from the server.
		assertEquals(3, ((ListView) main.findViewById(R.id.listview_categories)).getAdapter().getCount());
		for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d.isShowing());
	}

	@Test
	public void offlineCategoriesShowOnePlaceholder() {
		// With no active network, the app's connectivity checks through ConnectivityManager see
		// the device as offline.
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		main.findViewById(R.id.tab_shops).performClick();
		AppRun.settle();
		openACategoryAndBack();
		openACategoryAndBack();
		// Two open-and-back cycles must not stack placeholders: across the whole activity's texts,
		// the offline text appears exactly once.
		assertEquals(1, Collections.frequency(AppRun.texts(main), "ไม่สามารถเชื่อมต่ออินเทอร์เน็ตได้"));
	}

	@Test
	public void accountActionsOpenTheirScreens() {
		main.findViewById(R.id.tab_account).performClick();
		AppRun.settle();
		main.findViewById(R.id.me_login).performClick();
		assertEquals(LoginView.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.me_history).performClick();
		assertEquals(HistoryView.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// The login happens outside the fragment's lifecycle, so onResume is called by hand to
		// make the account tab show its member section.
		AppRun.login(main);
		tab(TabType.Account).onResume();
		assertEquals(android.view.View.VISIBLE, main.findViewById(R.id.me_member).getVisibility());
		main.findViewById(R.id.me_profile).performClick();
		assertEquals(AccountInfoView.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.me_orders).performClick();
		Intent orders = shadowOf(main).getNextStartedActivity();
		assertEquals(OrderSelctShopView.class.getName(), orders.getComponent().getClassName());
		assertEquals("order", orders.getStringExtra("mode"));
		main.findViewById(R.id.me_payments).performClick();
		// Only the mode extra is checked for the payments row; it tells the payments view apart
		// from the orders one.
		assertEquals("payment", shadowOf(main).getNextStartedActivity().getStringExtra("mode"));
		main.findViewById(R.id.me_cart).performClick();
		assertEquals(CartBasketView.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// Opening favourites fills me_shops with one child per shop, and clicking the first child
		// opens that shop.
		main.findViewById(R.id.me_favourite).performClick();
		android.view.ViewGroup shops = main.findViewById(R.id.me_shops);
		assertTrue(shops.getChildCount() > 0);
		shops.getChildAt(0).performClick();
		assertEquals(ShopViewContainer.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// While logged in, the same me_login button logs out, which clears loginStatus and
		// userData and hides the member section.
		main.findViewById(R.id.me_login).performClick();
		LnwApplication app = (LnwApplication) main.getApplication();
		assertFalse(app.loginStatus);
		assertNull(app.userData);
		assertEquals(android.view.View.GONE, main.findViewById(R.id.me_member).getVisibility());
	}

	@Test
	public void searchStartsOneSearchScreenAtATime() {
		Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "toys");
		org.robolectric.android.controller.ActivityController<MainActivity> c =
				Robolectric.buildActivity(MainActivity.class, search).setup();
		Intent started = shadowOf(c.get()).getNextStartedActivity();
		assertEquals(SearchViews.class.getName(), started.getComponent().getClassName());
		assertEquals("shop", started.getStringExtra("type"));
		assertEquals("toys", started.getStringExtra(SearchManager.QUERY));
		// The loop empties the shadow's queue, so the check after newIntent sees only what the
		// second search starts.
		while (shadowOf(c.get()).getNextStartedActivity() != null) { /* the device-id permission request */ }
		c.newIntent(search);
		// A repeated search delivered to the running activity must not start a second SearchViews.
		assertNull(shadowOf(c.get()).getNextStartedActivity());
	}

	@Test
	public void shopShortcutOpensTheShop() {
		Intent shortcut = new Intent(Intent.ACTION_VIEW).putExtra(Intent.EXTRA_TEXT, "current_url=toys.shop-host.example");
		Activity second = Robolectric.buildActivity(MainActivity.class, shortcut).setup().get();
		// The VIEW intent passes through one more activity: AppRun.next returns what the
		// MainActivity started, and that activity is the one that starts ShopViewContainer.
		Activity receiver = AppRun.next(second);
		Intent shop = shadowOf(receiver).getNextStartedActivity();
		assertEquals(ShopViewContainer.class.getName(), shop.getComponent().getClassName());
	}
}
