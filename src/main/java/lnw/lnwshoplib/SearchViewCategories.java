/*
 * A fragment that shows the child categories of the shop's top category as a list, fetched once as
 * JSON. It also puts a search box in the action bar and uses the home button to switch between two
 * search modes. The inflated layout is kept across view recreation: onCreateView reuses it and
 * either shows a no-internet placeholder or starts the load, and onActivityCreated fills a new
 * adapter from any categories already held. Tapping a row opens SearchViewContent for that
 * category's id. setSearchOption copies searchOption into the application's isSearchProduct flag,
 * the title and the query hint.
 */
package lnw.lnwshoplib;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;

import lnw.lnwshoplib.datatype.ZeroType;
import lnw.lnwshoplib.interfaces.MikeHTTPInterface;

import mike.utils.MikeUtils;
import mike.utils.MyAnalyticAction;
import mike.utils.MyAnalyticCategory;
import mike.utils.MyAnalyticHelper;
import mike.utils.mikeHTTP;

import org.json.JSONArray;
import org.json.JSONObject;

import tow.utils.SearchCategoriesAdapter;

public class SearchViewCategories extends LnwFragment {
	
	ListView listview;
	SearchCategoriesAdapter mAdapter;
	android.widget.LinearLayout layout_2;
	/**
	 * The child array from the last response, kept so that a recreated adapter can be refilled
	 * without a new request; it is cleared only in onDestroy.
	 */
	JSONArray categories;
	/**
	 * Set when a request starts and nulled when its answer arrives, so initMain uses it as its
	 * busy guard.
	 */
	ProgressDialog pdialog;
	View zeroView;
	/**
	 * True between onCreateView and onDestroyView; the row click handler ignores taps while it is
	 * false.
	 */
	boolean  isViewValid = false;
	/**
	 * False means store search (title "Search"), true means product search (title "Search
	 * Product").
	 */
	boolean  searchOption = false;
	boolean mainLoadDone = false;
	SearchView searchView;

	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu is never called and searchView stays null.
		this.setHasOptionsMenu(true);
	}		
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		isViewValid = true;
		// A non-null layout means this instance already built its view, so the same layout is
		// reused and the list keeps its rows.
		if (layout_2 != null) {
			View zeroView = layout_2.findViewWithTag("zero");
     		// A status of zero or less is treated as offline.
     		if(MikeUtils.checkNetStatus(getActivity()) <= 0) {
     			if(zeroView!=null) zeroView.setVisibility(View.VISIBLE);
  		    	else {
     				zeroView = MikeUtils.getZero(ZeroType.no_internet,getActivity());
     				Point p = MikeUtils.getDisplaySize(this.getActivity());
            		MikeUtils.setSize(zeroView, p.x, p.y);
     				layout_2.addView(zeroView,0);
     			}
            }
     		else {
                if(zeroView!=null) zeroView.setVisibility(View.GONE);
     			initMain();
            }
     		
         	// The kept layout may still be attached to its old container, and a view with a parent
         	// cannot be added to another one.
         	if (layout_2.getParent() != null) ((ViewGroup)layout_2.getParent()).removeView(layout_2);
     		return layout_2;
        }
	    layout_2 = (android.widget.LinearLayout) inflater.inflate(R.layout.search_view_categories, container, false);
		// A freshly inflated layout has no list data yet, so the load is marked as not done.
		mainLoadDone = false;
		return layout_2;
	}		
	private void initMain() { 
		// Returns early once the load has succeeded and its data is still held, or while a load is
		// in flight (it holds pdialog until its answer). A failed load leaves the flag false, so
		// the next call retries.
		if ((mainLoadDone && categories != null) || pdialog != null) return;
        pdialog = MikeUtils.getProgressDialog(getActivity(), "loading category...");
        // The request carries the session cookie plus a time value taken from the application.
        String URL="https://api.lnwshop.com/json/category/0?"+MikeUtils.getCookieWithTime((LnwApplication)getActivity().getApplication());
        new mikeHTTP(new MikeHTTPInterface() {
        	@Override
        	public void onResponse(String response){
        		try{
        			JSONObject jsonRootObject = new JSONObject(response);
        			// The expected shape is {"category":{"child":[{"name":...,"id":"12"}]}}. A
        			// missing key or a non-numeric id throws, jumps to the catch and leaves
        			// mainLoadDone false.
        			categories = jsonRootObject.getJSONObject("category").getJSONArray("child");

        			for (int i = 0; i < categories.length(); i++) {
        				JSONObject r = categories.getJSONObject(i);
        				mAdapter.addItem(r.getString("name"),Integer.parseInt(r.getString("id")));
        			}
        			// The adapter is attached only after every row has been added.
        			listview.setAdapter(mAdapter);
        			mainLoadDone = true;
        		} 
        		catch(Exception e){
        			MikeUtils.mikeHandleError(e, "searchViewCategory load fail");
        		}                    
        		// Every answer, a failed one too, closes the dialog and ends the load.
        		MikeUtils.dismissProgressDialog(pdialog);
        		pdialog = null;
        	}
        }, (LnwApplication)getActivity().getApplication()).execute(URL);

	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		Log.d("lnw","enter SearchView");
		// A new adapter is built each time, so kept categories must be added again here.
		listview = (ListView)this.layout_2.findViewById(R.id.listview_categories);
		mAdapter = new SearchCategoriesAdapter(getActivity(),"Category");
		if(categories!=null)  {
			try{
				for (int i = 0; i < categories.length(); i++) {
					JSONObject r = categories.getJSONObject(i);
					mAdapter.addItem(r.getString("name"),Integer.parseInt(r.getString("id")));
				}
			}
			catch(Exception e){ 
				MikeUtils.mikeHandleError(e, "re read forum fail");
			}
		}
		if(MikeUtils.checkNetStatus(getActivity()) <= 0)  {
			// A kept layout already shows its placeholder (onCreateView), so only a new one gets it.
			if (layout_2.findViewWithTag("zero") == null) {
				zeroView = MikeUtils.getZero(ZeroType.no_internet,getActivity());
				Point p = MikeUtils.getDisplaySize(this.getActivity());
				MikeUtils.setSize(zeroView, p.x, p.y);
				layout_2.addView(zeroView,0);
			}
        }
		else  {
            if(zeroView!=null) zeroView.setVisibility(View.GONE);
  			initMain();
        }
		listview.setOnItemClickListener(new OnItemClickListener() {		
			@Override
    		public void onItemClick(AdapterView<?> adapter, View v, int arg2,long arg3) {
				// Taps are dropped while the hosting activity is inactive or the view has been
				// destroyed.
				if(!((LnwFragmentActivity)getActivity()).baseAct.isActive)  return;
				if (!isViewValid) return;
				// Positions at or beyond the adapter's row count are ignored.
				if(arg2 < mAdapter.getCount()) {
					SearchViewContent newfragment = new SearchViewContent();
					Bundle args = new Bundle();
					// Tapping row 2, for example, passes mAdapter.getId(2), the id parsed from
					// that category's JSON.
					args.putInt("catID", mAdapter.getId(arg2));						
					newfragment.setArguments(args);									    	
					((BaseContainerFragment)getParentFragment()).replaceFragment(newfragment, true);
				}
			}
		});
	}
	public void toggleSearchOption() {
		searchOption = !searchOption;
		setSearchOption();
		
		if (getActivity() != null) {
			// Tracking needs the application, so it is skipped once the fragment is detached.
			MyAnalyticHelper.doTrack("เปลี่ยนโหมดการค้นหา", MyAnalyticAction.click, MyAnalyticCategory.search,getActivity().getApplication());
		}
	}
	private void setSearchOption() {
		// Each branch sets the application flag first, then the title, then the hint, and stops
		// early when the activity or searchView is missing.
		if (searchOption) {
			((LnwApplication)getActivity().getApplication()).isSearchProduct = true;
			if (getActivity() == null) return;
			getActivity().setTitle("Search Product");
			if (searchView == null) return;
			searchView.setQueryHint("ค้นหาสินค้า");
		}
		else {
			((LnwApplication)getActivity().getApplication()).isSearchProduct = false;
			if (getActivity() == null) return;
			getActivity().setTitle("Search");
			if (searchView == null) return;
			searchView.setQueryHint("ค้นหาร้านค้า");
		}
	}
	@Override
	  public void onResume() {		
      // On return, the search box is cleared and collapsed, and the up affordance is kept on,
      // so home stays the mode toggle.
      if (searchView != null) {
         searchView.setQuery("", false);
         getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) getActivity().getActionBar().setHomeButtonEnabled(true);
         searchView.setIconified(true); // to collapse SearchView
         searchView.clearFocus();
      }
      // Reapplies the title, hint and application flag for the current mode, which may have been
      // toggled before the pause.
      if (searchView != null) setSearchOption();

      super.onResume();
	}
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.options_menu, menu);
        menu.close();
        SearchManager searchManager =
                (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchItem = menu.findItem(R.id.search);
        // Kept in the field so that onResume and setSearchOption can reset and relabel it.
        searchView = (SearchView) searchItem.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        // Starts with the store-search hint; onResume switches it to the product hint when
        // searchOption is set.
        searchView.setQueryHint("ค้นหาร้านค้า");
        searchView.setIconifiedByDefault(true);
        searchView.setOnSearchClickListener(new  View.OnClickListener() {
        	@Override
        	public void  onClick(View v){
        		LnwApplication app = (LnwApplication) getActivity().getApplication();
        		// Opening the box only ever sets the flag to true here; the false case is left to
        		// setSearchOption.
        		if (searchOption) app.isSearchProduct = true;
        	}
        });     		
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
      switch (item.getItemId()) {
         case android.R.id.home:
        	 // Home flips the mode and returns false, while every other item returns true without
        	 // any action.
        	 toggleSearchOption();
        	 return false;
         default:         
            return true;
      }
	}
		
	@Override public void onDestroyView() {
		super.onDestroyView();
		// Clearing the flag makes any later row tap a no-op until the view is created again.
		isViewValid = false;
    }	
	@Override public void onDestroy(){
		super.onDestroy();
		// Drops every held view, the adapter, the dialog and the data, so a later onCreateView
		// inflates and loads from scratch.
		searchView = null;
		listview = null;
		mAdapter = null;
		layout_2 = null;
		pdialog = null;
		zeroView = null;
		categories = null;
	}	
}
