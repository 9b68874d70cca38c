package lnw.lnwshoplib;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import lnw.lnwshoplib.datatype.TabType;
import lnw.lnwshoplib.interfaces.BasicCall;

/**
 * The main screen: the five tabs of TabType, starting on LnwApplication.currentTab. It also takes
 * the search intents of the Shops tab and the shared text of the home-screen shortcut.
 */
public class MainActivity extends LnwFragmentActivity {

	// One search screen at a time: set when one starts, cleared when it closes (or a shop container resumes).
	public static boolean searchFlag = false;

	static final int[] tabButtons = {R.id.tab_news, R.id.tab_shops, R.id.tab_lnwshop, R.id.tab_forum, R.id.tab_account};

	LnwApplication lnwapp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_view);
		lnwapp = (LnwApplication) getApplication();

		if (!lnwapp.shopProductStack.contains(this))
			lnwapp.shopProductStack.add(this);

		for (final TabType tab : TabType.values()) {
			TextView button = (TextView) findViewById(tabButtons[tab.ordinal()]);
			button.setText(tab == TabType.LnwShop ? LnwApplication.AppPureName : tab.name());
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showTab(tab);
				}
			});
		}
		showTab(TabType.values()[lnwapp.currentTab]);

		// a login kept from the last run polls for new messages again
		if (lnwapp.loginStatus && savedInstanceState == null)
			lnwapp.testFireBaseDispatcher();
		lnwapp.getDeviceID(this);
		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		handleIntent(intent);
	}

	/**
	 * A search from the Shops tab opens SearchViews for shops, or for products everywhere when the
	 * tab is in product mode. "current_url=..." or "_lnwaccs=..." text (the shop shortcut) is read
	 * by MsgReceiver, as shared text is.
	 */
	void handleIntent(Intent intent) {
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			if (!searchFlag) {
				Intent search = new Intent(this, SearchViews.class);
				search.putExtra(SearchManager.QUERY, intent.getStringExtra(SearchManager.QUERY));
				search.putExtra("type", lnwapp.isSearchProduct ? "productGlobal" : "shop");
				searchFlag = true;
				startActivity(search);
			}
		} else if (intent.getStringExtra(Intent.EXTRA_TEXT) != null) {
			Intent shared = new Intent(this, MsgReceiver.class);
			shared.setAction(Intent.ACTION_SEND);
			shared.setType("text/plain");
			shared.putExtra(Intent.EXTRA_TEXT, intent.getStringExtra(Intent.EXTRA_TEXT));
			startActivity(shared);
		}
	}

	void showTab(TabType tab) {
		lnwapp.currentTab = tab.ordinal();
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		for (TabType t : TabType.values()) {
			Fragment f = fm.findFragmentByTag(t.name());
			if (t == tab) {
				if (f == null)
					ft.add(R.id.main_tab_content, newTab(t), t.name());
				else
					ft.show(f);
			} else if (f != null) {
				ft.hide(f);
			}
			findViewById(tabButtons[t.ordinal()]).setSelected(t == tab);
		}
		ft.commit();
		fm.executePendingTransactions();
	}

	Fragment newTab(TabType tab) {
		switch (tab) {
			case News: return new BlogView();
			case Shops: return new ShopsTab();
			case LnwShop: return new FeatureView();
			case Forum: return new ForumView();
			default: return new MeView();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Nothing is above the main screen: home goes to the tab (the Shops tab's search mode).
		if (item.getItemId() == android.R.id.home)
			return false;
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Back leaves a category opened in the Shops tab before it leaves the app.
		Fragment shops = getSupportFragmentManager().findFragmentByTag(TabType.Shops.name());
		if (lnwapp.currentTab == TabType.Shops.ordinal() && shops != null && ((BaseContainerFragment) shops).popFragment())
			return;
		super.onBackPressed();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == LnwApplication.REQUEST_READ_PHONE_STATE) {
			LnwApplication.handlePermissionResult(this, grantResults, new BasicCall() {
				@Override
				public void CallBack() {
				}
			}, false);
		}
	}

	@Override
	protected void onDestroy() {
		lnwapp.shopProductStack.remove(this);
		super.onDestroy();
	}

	/** The Shops tab: a container whose first page is the platform's shop categories. */
	public static class ShopsTab extends BaseContainerFragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return inflater.inflate(R.layout.shops_tab, container, false);
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			if (getChildFragmentManager().findFragmentById(R.id.container_framelayout) == null)
				replaceFragment(new SearchViewCategories(), false);
		}
	}
}
