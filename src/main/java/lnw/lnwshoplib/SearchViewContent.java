/*
 * Shows one shop category as a list: a header of its child categories, each opening the same
 * screen for that child, and below it a paged list of the category's shops, each opening a shop
 * screen. onCreateView starts two requests. The category request sets the title and builds the
 * header. The first-page shop request creates the adapter, and this fragment draws each row
 * through getView. Pulling up at the end of the list fetches the next page and appends it to the
 * shared shopsData array. onDestroy clears the fields, and the callbacks check those fields before
 * touching views.
 */
package lnw.lnwshoplib;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

import lnw.lnwshop.datatype.ShopData;
import lnw.lnwshoplib.interfaces.EasyAdapterInterface;
import lnw.lnwshoplib.interfaces.MikeHTTPInterface;

import mike.utils.EasyAdapter;
import mike.utils.MikeMapView;
import mike.utils.MikeUtils;
import mike.utils.mikeHTTP;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tow.utils.SearchJSONParser;

public class SearchViewContent extends LnwFragment implements
		EasyAdapterInterface {
	PullToRefreshListView ltview;
	EasyAdapter mAdapter;
	public List<HashMap<String, Object>> countries = null;

	public SearchJSONParser searchJsonParser;
	SearchView searchView;
	/**
	 * Weak handle on this fragment, passed to the adapter as its row builder; onDestroy clears and
	 * nulls it, so category and first-page callbacks that arrive afterwards return at their null
	 * check.
	 */
	WeakReference<SearchViewContent> self;
	ProgressDialog pdialog;

	/**
	 * Shops loaded so far. The first page's array is stored here, and later pages are put into
	 * this same object before notifyDataSetChanged is called on the adapter built from it.
	 */
	JSONArray shopsData;
	/**
	 * Child categories from the category response, kept so the all-categories button can later add
	 * the rows it held back.
	 */
	JSONArray categoryData;
	/**
	 * Decoded once per category response before any header row is made; every row's icon shows
	 * this same bitmap.
	 */
	Bitmap catIcon = null;

	/**
	 * Page last loaded. It starts at 1 for the first load, each next-page request asks for the
	 * page after it, and it advances when that page has arrived, so the pages go 1, 2, 3, and so on.
	 */
	public int page = 1;
	String pageTitle;

	/**
	 * Overwritten with the screen size each time a header row is built.
	 */
	public int width, height;

	/**
	 * Root view, inflated once and handed back on later onCreateView calls, so the requests and
	 * header are not rebuilt.
	 */
	LinearLayout layout_2;

	/**
	 * True while the header shows only the first part of the child categories and the
	 * all-categories button.
	 */
	boolean isHidingCat = false;

	/**
	 * Clears the application's isSearchProduct flag, turns on this fragment's options menu and
	 * creates the weak self handle and the progress dialog used by the first page.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		((LnwApplication) getActivity().getApplication()).isSearchProduct = false;

		setHasOptionsMenu(true);
		self = new WeakReference<SearchViewContent>(this);
		pdialog = MikeUtils.getProgressDialog(getActivity(),
				"loading category...");

	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (MikeUtils.mikeDebugBot) {
			Log.e("test", "tab 1 add on onActivityCreated");
		}

	}

	/**
	 * searchView exists only once the options menu has been built; on return the query is emptied
	 * and the field collapsed. pageTitle comes from the category response, so the title is
	 * restored only after that has arrived.
	 */
	public void onResume() {
		if (searchView != null) {
			searchView.setQuery("", false);

			searchView.setIconified(true);
			searchView.clearFocus();

			getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				getActivity().getActionBar().setHomeButtonEnabled(true);
			}
		}
		if (pageTitle != null) {
			getActivity().setTitle(pageTitle);
		}
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// A view can have only one parent. Reusing the cached layout without removing it from its
		// old container would make Android throw when it is attached again.
		if (layout_2 != null) {

			ViewGroup parent = (ViewGroup) layout_2.getParent();
			if (parent != null) {
				parent.removeView(layout_2);
			}
			return layout_2;
		} else {
			layout_2 = (LinearLayout) inflater.inflate(
					R.layout.search_view_content, container, false);
		}

		Bundle bundle = this.getArguments();
		// getInt yields 0 when the key is absent. With 0 the category request still runs, but no
		// shops are requested and no pull-to-load listener is set.
		final int myID = bundle.getInt("catID");

		ltview = (PullToRefreshListView) layout_2
				.findViewById(R.id.search_listview_content);
		// The pull gesture sits at the bottom of the list and is used only to load the next page.
		ltview.setMode(Mode.PULL_FROM_END);

		ltview.getRefreshableView().setDivider(
				new ColorDrawable(getResources().getColor(R.color.lowGray)));
		ltview.getRefreshableView().setDividerHeight(1);

		ltview.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
					Glide.with(getActivity()).pauseRequests();
				}
				Glide.with(getActivity()).resumeRequests();

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});

		// หาหมวดหมู่
		mikeHTTP getAllCat = new mikeHTTP(new MikeHTTPInterface() {
			// A null response is a failed download and only shows a toast. Otherwise the
			// category's full_name becomes the title and is saved for onResume, and its child
			// array feeds the header.
			public void onResponse(String response) {
				if (self == null)
					return;
				if (response == null) {
					Toast.makeText(getActivity(), MikeUtils.downloadFailStr,
							Toast.LENGTH_SHORT).show();
				} else
					try {

						JSONObject json = new JSONObject(response);
						JSONObject cat = json.getJSONObject("category");

						categoryData = cat.getJSONArray("child"); // หมวดหมู่ของตัวมัน
																														// null
																														// ได้

						getActivity().setTitle(cat.getString("full_name"));
						pageTitle = cat.getString("full_name");

						{
							// The icon must exist before the header is built, because each row
							// sets it as its image.
							catIcon = BitmapFactory.decodeResource(
									getResources(), R.drawable.cat_point);
							ltview.getRefreshableView().addHeaderView(
									getHeaderCategoryView(categoryData));
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
			}
		}, ((LnwApplication) getActivity().getApplication()));

		// The category request carries the category ID and MikeUtils' cookie string, for example
		// .../json/category/12? followed by that string.
		String fullCatURL = "https://api.storefront.example/json/category/" + myID
				+ "?" + MikeUtils.getCookieWithTime((LnwApplication) getActivity()
						.getApplication());
		getAllCat.execute(fullCatURL);

		if (myID != 0) {
			mikeHTTP getInitialData = new mikeHTTP(new MikeHTTPInterface() {
				public void onResponse(String response) {
					if (self == null)
						return;
					if (response == null) {
						Toast.makeText(getActivity(), MikeUtils.downloadFailStr,
								Toast.LENGTH_SHORT).show();
					}
					try {
						JSONObject json = new JSONObject(response);
						// The first page's shops become the list's backing array.
						shopsData = json.getJSONArray("shops");

						// The adapter is given this fragment as its EasyAdapterInterface, so each
						// row is drawn by getView below.
						mAdapter = new EasyAdapter(getActivity(), shopsData,
								EasyAdapter.AdapterMode.search_category,
								self.get());

						ltview.setAdapter(mAdapter);

						// The server sends the total as a string. With 20 shops loaded and "all"
						// at 57, the bottom label reports 20 of 57.
						int allShopsNumber = Integer.valueOf(json
								.getString("all"));

						changeBottomListText(shopsData.length(),
								allShopsNumber);

						// ตอนที่ user click 1 record

						ltview.setOnItemClickListener(new OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> arg0,
									View view, int pos, long idx) {
								// Shop rows carry a ShopData tag set in getView. Header rows do
								// not, so this check ignores clicks on the header.
								if (view.getTag() instanceof ShopData) {
									ShopData shop = (ShopData) view.getTag();
									if (shop != null) {
										Intent in = new Intent(getActivity(),
												ShopViewContainer.class);
										// The shop travels to the next screen through MikeUtils'
										// resource store, keyed by the ShopData class name, rather
										// than as an Intent extra.
										MikeUtils.setNewResource(
												ShopData.class.toString(),
												shop, in);

										// ใช้ resources แทน Bundle ไปก่อน ...)

										getActivity().startActivity(in);
									}
								}
							}
						});

						if (pdialog != null) {
							pdialog.dismiss();
						}

					} catch (Exception e) {
						// A failed or unreadable first page closes the dialog too.
						MikeUtils.dismissProgressDialog(pdialog);
						// The raw response goes into the error report to help trace bad JSON.
						MikeUtils.mikeHandleError(e,
								"search category " + myID
										+ "parse shops json error" + response);
					}
				}
			}, ((LnwApplication) getActivity().getApplication()));

			// page is still 1 here, so this asks for p=1.
			String firstPageURL = "https://api.storefront.example/json/search/?category_id="
					+ myID + "&p=" + page;

			getInitialData.execute(firstPageURL);

			ltview.setOnRefreshListener(new OnRefreshListener<ListView>() {

				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {

					mikeHTTP loadNextPage = new mikeHTTP(
							new MikeHTTPInterface() {
								public void onResponse(String response) {
									if (ltview != null) {
										// Completing the refresh before parsing closes the pull
										// indicator even when parsing fails.
										ltview.onRefreshComplete();

										try {
											JSONObject jsonNextPage = new JSONObject(
													response);
											JSONArray newDataAppend = jsonNextPage
													.getJSONArray("shops");

											for (int i = 0; i < newDataAppend
													.length(); i++) {
												shopsData.put(newDataAppend
														.get(i));
											}
											// The page counts as loaded only once its shops are in.
											page++;
											mAdapter.notifyDataSetChanged();

											// after ++page เก็บ ++ ไว้ รอโหลด
											// next next
											int allShopsNumber = Integer
													.valueOf(jsonNextPage
															.getString("all"));

											changeBottomListText(
													shopsData.length(),
													allShopsNumber);
										} catch (Exception e) {
											// page has not advanced on failure, so the report
											// names the last page that did load.
											MikeUtils
													.mikeHandleError(
															e,
															"search next page fail id="
																	+ myID
																	+ " : page="
																	+ page);
										}
									}
								}
							}, ((LnwApplication) getActivity().getApplication()));

					// page advances only when the next page has arrived, so a failed page is
					// asked for again on the next pull.
					String nextPageURL = "https://api.storefront.example/json/search/?category_id="
							+ myID + "&p=" + (page + 1);
					// With page at 2 this asks for p=3; on success page becomes 3.
					loadNextPage.execute(nextPageURL);
				}
			});
		}

		return layout_2;
	}

	/**
	 * The last-updated label always shows the loaded-of-total text. Once loaded reaches or passes
	 * the total, for example 57 of 57, the pull, refreshing and release labels all switch to a
	 * fixed message, and nothing here switches them back.
	 */
	private void changeBottomListText(int loadedShopsNumber, int allShopsNumber) {
		ltview.getLoadingLayoutProxy().setLastUpdatedLabel(
				MikeUtils.getMoreRowWord(loadedShopsNumber, allShopsNumber, "shop"));

		if (loadedShopsNumber >= allShopsNumber) {
			ltview.getLoadingLayoutProxy().setPullLabel(
					"โหลดร้านค้าครบแล้ว");

			ltview.getLoadingLayoutProxy().setRefreshingLabel(
					"โหลดร้านค้าครบแล้ว");

			ltview.getLoadingLayoutProxy().setReleaseLabel(
					"โหลดร้านค้าครบแล้ว");
		}
	}

	/**
	 * Shows the first suitSize child rows. When that is fewer than all of them, an all-categories
	 * button the height of the first row is appended. Suppose 12 children and a cap of 5: rows 0–4
	 * appear, and tapping the button removes it and adds rows 5–11 to the same container. An empty
	 * array gives no rows and no button.
	 */
	private View getHeaderCategoryView(JSONArray catData) throws JSONException {
		final int suitSize = getSuitableCatSize(catData);

		LinearLayout container = (LinearLayout) setHeaderViewToContainer(
				catData, 0, (suitSize - 1));

		if (suitSize != catData.length()) {
			isHidingCat = true;
			View allCatButton = MikeMapView.getCategoryButton(
					getActivity());

			int catHeight = 0;

			// Before a layout pass the measured height is 0, so the row is measured by hand to
			// size the button.
			catHeight = container.getChildAt(0).getMeasuredHeight();
			if (catHeight == 0) {
				MikeUtils.measureView(container.getChildAt(0));
				catHeight = container.getChildAt(0).getMeasuredHeight();
			}

			MikeUtils.setSize(allCatButton, MikeUtils.defaultValue, catHeight);
			container.addView(allCatButton);

			MikeUtils.setClickEffect(allCatButton);

			allCatButton.setOnClickListener(new OnClickListener() {
				public void onClick(View arg0) {
					// กดแล้วกดไม่ได้อีก
					try {
						isHidingCat = false;

						LinearLayout container = (LinearLayout) layout_2
								.findViewWithTag("cat_container");
						// The button was the last view added, so it is the last child.
						container.removeViewAt(container.getChildCount() - 1);

						setHeaderViewToContainer(categoryData, suitSize,
								(categoryData.length() - 1));

					} catch (Exception e) {
						MikeUtils
								.mikeHandleError(
										e,
										"search view content click catbutton : read category data fail "
												+ categoryData.toString());
					}
				}
			});
		}
		return container;

	}

	/**
	 * Appends rows min..max of catData. On the first call the container is not yet in layout_2, so
	 * a new header is inflated and tagged. The button's later call finds it by that tag and
	 * appends to it.
	 */
	private View setHeaderViewToContainer(JSONArray catData, int min, int max)
			throws JSONException {

		LinearLayout container = (LinearLayout) layout_2
				.findViewWithTag("cat_container");
		if (container == null) {
			container = (LinearLayout) (View.inflate(getActivity(),
					R.layout.search_view_content_header, null));
		    container.setTag("cat_container");
		}

		for (int i = min; i <= max; i++) {
			final JSONObject category = catData.getJSONObject(i);

			Point size = MikeUtils.getScreenSize(getActivity());
			width = size.x;
			height = size.y;

			LinearLayout newView = new LinearLayout(getActivity());
			newView.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			newView.setOrientation(LinearLayout.HORIZONTAL);

			ImageView icon = new ImageView(getActivity());
			// Each icon is 25dp square with 8dp top and bottom margins and a 16dp left margin.
			int size2dp = MikeUtils.convertDip2Pixels(getActivity(), 25);

			LinearLayout.LayoutParams imageParas = new LinearLayout.LayoutParams(
					size2dp, size2dp);
			int margin = MikeUtils.convertDip2Pixels(getActivity(), 8);
			imageParas.setMargins(margin * 2, margin, 0, margin);

			icon.setLayoutParams(imageParas);

			icon.setImageBitmap(catIcon);

			TextView catName = new TextView(getActivity());
			catName.setText(category.getString("name"));

			LinearLayout.LayoutParams catNameParas = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			catNameParas.gravity = Gravity.CENTER;
			catNameParas.setMargins(margin * 2, 0, 0, 0);
			catNameParas.weight = 0.19f;

			catName.setLayoutParams(catNameParas);

			newView.setBackgroundColor(Color.WHITE);

			View line = new View(getActivity());
			line.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, 1));
			line.setBackgroundColor(getResources().getColor(R.color.lowGray));

			MikeUtils.setClickEffect(newView);
			// A tap opens a new instance of this fragment for the child's id, swapped in by the
			// parent container fragment. An id that does not parse as an int is only printed.
			newView.setOnClickListener(new OnClickListener() {
				public void onClick(View arg0) {
					try {

						SearchViewContent catFrag = new SearchViewContent();
						Bundle bundle = new Bundle();

						bundle.putInt("catID",
								Integer.parseInt(category.getString("id")));
						catFrag.setArguments(bundle);
						((BaseContainerFragment) getParentFragment())
								.replaceFragment(catFrag, true);

					} catch (NumberFormatException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
			newView.addView(icon);
			newView.addView(catName);

			container.addView(newView);

			// A divider follows every row except the last child overall. A cut-short header
			// therefore has a divider before the button, and the expanded list ends with none.
			if (i < catData.length() - 1)
				container.addView(line);
		}
		return container;
	}

	// show every category when there are few enough, otherwise only the first minCatStart
	private int getSuitableCatSize(JSONArray catData) {
		// A count equal to maxCatStart still shows every category.
		if (catData.length() <= MikeUtils.maxCatStart)
			return catData.length();
		else
			return MikeUtils.minCatStart;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.options_menu, menu);

		// Associate searchable configuration with the SearchView

		SearchManager searchManager = (SearchManager) getActivity()
				.getSystemService(Context.SEARCH_SERVICE);

		// The search field comes from the inflated menu's search item and is linked to the host
		// activity's searchable configuration.
		searchView = (SearchView) menu.findItem(R.id.search).getActionView();

		searchView.setQueryHint("ค้นหาร้านค้า");

		searchView.setSearchableInfo(searchManager
				.getSearchableInfo(getActivity().getComponentName()));

		getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);

	}

	/**
	 * EasyAdapter row callback. A layout is inflated only when no view is offered for reuse. Index
	 * 0's image frame gets the larger margins only at inflation. Each row is tagged with a
	 * ShopData built from its JSON for the click handler.
	 */
	public View getView(int index, View view, Object viewResources,
			LayoutInflater inflater, ViewGroup parent) throws JSONException {

		if (view == null) {
			view = inflater.inflate(R.layout.search_row_content, null);

			if (index == 0) {
				
				int margin = MikeUtils.convertDip2Pixels(getActivity(), 4);
				
				FrameLayout shop_image_frame = (FrameLayout) view
						.findViewById(R.id.shop_image_frame);

				MikeUtils.setMargin(shop_image_frame, new int[] { margin * 5,
						margin * 5, margin * 2, margin * 4 });
			}
		}

		JSONObject shop = (JSONObject) viewResources;
		MikeUtils.setTextView(view, R.id.shop_title, MikeUtils
				.unescapeSpecialChar(shop.getString("name")), "", true);

		MikeUtils.setTextView(view, R.id.shop_desc, MikeUtils
				.unescapeSpecialChar(shop.getString("desc")), "", true);

		ImageView logo = (ImageView) view.findViewById(R.id.shop_image);
		MikeUtils.loadImageTo(shop.getString("avatar"), logo, null);
		view.setTag(new ShopData(shop));
		return view;
	}

	/*
	 * Action bar - back button when click
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Respond to the action bar's Up/Home button
		case android.R.id.home:
			// After the back action the method returns false instead of passing the item to the
			// superclass.
			getActivity().onBackPressed();
			return false;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Nulling ltview stops next-page callbacks, and clearing self stops the other two, once
		// the fragment is gone.
		searchView = null;
		layout_2 = null;
		ltview = null;
		mAdapter = null;
		self.clear();
		self = null;
		searchJsonParser = null;
		countries = null;
		pdialog = null;
		shopsData = null;
		catIcon = null;

	} // end onDestroy()

}
