/*
 * Shows search results in a pull-to-refresh list, chosen by the "type" extra: "shop" searches
 * shops across the site, "product" searches one shop's products, and "productGlobal" searches
 * products through a Google results page. The first two modes send paged requests whose JSON
 * answers go to receiver, which fills the shared shops array; further pages are fetched on a pull
 * from the list's end while more results remain. Global mode fills shops with placeholder rows
 * built from the links it finds. getView then loads each product only when its row is first drawn,
 * sometimes after a shop lookup tracked in shopIDMatcher. Global-mode requests are kept in
 * productLoaders so a new search can cancel them, and onDestroy nulls fields that late callbacks
 * check before acting.
 */
package lnw.lnwshoplib;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SearchView.OnQueryTextListener;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import lnw.lnwshop.datatype.ShopData;
import lnw.lnwshoplib.datatype.ProductData2;
import lnw.lnwshoplib.datatype.ZeroType;
import lnw.lnwshoplib.interfaces.EasyAdapterInterface;
import lnw.lnwshoplib.interfaces.MikeHTTPInterface;

import mike.utils.EasyAdapter;
import mike.utils.EasyAdapter.AdapterMode;
import mike.utils.MikeUtils;
import mike.utils.mikeHTTP;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own EasyAdapterInterface, so the adapter calls getView here for every row, and the
 * kind of row depends on type.
 */
public class SearchViews extends LnwActivity implements EasyAdapterInterface {
	PullToRefreshListView listview;
	ProgressDialog pdialog;
	SearchView searchView;
	/**
	 * Same instance as this, set in onCreate and nulled in onDestroy; callbacks that find it null
	 * return without touching the views.
	 */
	SearchViews self;
	EasyAdapter myAdapter;
	
	/**
	 * Result page to request, 1-based; raised before each extra pull and lowered again when an
	 * answer cannot be parsed.
	 */
	int page = 1;
	String querySite = "";
	String encodeQuerySite = "";
	
	
	/**
	 * Base of the site-wide search; getURL appends the query and page to it only when type is
	 * "shop".
	 */
	String qurl = "https://api.lnwshop.com/json/search/";
	
	/**
	 * In global mode allLinkCount counts product links still expected to load (failures subtract
	 * one) and allLinkLoaded counts those that did; the two being equal ends the wait.
	 */
	int allLinkCount = 0;
	int allLinkLoaded = 0;
	
	
	
	/**
	 * Cleared when a page comes back empty or the list reaches the reported total; while false, a
	 * pull only closes the refresh indicator.
	 */
	boolean hasMoreResult = true; 
	
	/**
	 * Rows behind the adapter: shop objects, product objects or, in global mode, placeholder
	 * objects that getView later swaps for loaded products. The adapter is built on this same
	 * array, so a put followed by notifyDataSetChanged keeps the two in step.
	 */
	JSONArray shops = null;
	/**
	 * Global mode only: maps a shop key from extractQueryFromURL either to an ArrayList of row
	 * positions waiting on a shop lookup, or to the shop id String once it is found; getView tells
	 * the two apart with instanceof.
	 */
	Map<String, Object> shopIDMatcher = new HashMap<String,  Object>();
	
	/**
	 * One of "shop", "product" or "productGlobal" as the code reads it; null makes onCreate finish
	 * at once.
	 */
	String type = null;
	
	/**
	 * Shop whose products are searched in "product" mode; it stays null otherwise, which also
	 * blocks paging unless type is "shop".
	 */
	ShopData shopDat = null;
	
	/**
	 * Row clicks in product mode: the row's tag holds the product JSON, which is wrapped with
	 * shopDat and opened; rows without a tag, such as the count header, are ignored.
	 */
	AdapterView.OnItemClickListener productClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Object tag = view.getTag();
			if(tag!=null){
				try {
					ProductData2 product = new ProductData2((JSONObject)tag,shopDat);					
					openProduct(product);					
				} catch (Exception e) {
					MikeUtils.mikeHandleError(e, "search view open product parse json fail");
				}
			}
		}
	};
	
	/**
	 * Every global-mode request, kept so firstLoad can cancel them all when a new search starts.
	 */
	ArrayList<mikeHTTP> productLoaders = new ArrayList<mikeHTTP>();
	/**
	 * Receives one product per request; the indicator is the row position passed by
	 * startLoadGoogleProduct, so each answer overwrites only its own placeholder.
	 */
	MikeHTTPInterface googleProductReceiver = new MikeHTTPInterface(){

		@Override
		public void onResponse(String output, Object indicator) {
			
			if(self==null){
				return;
			}
			
			int id = (int)indicator;
			
			// Output is null when the request itself failed; that case only marks the row failed,
			// leaving both counters and the list untouched.
			if(output!=null){
				try{
				
					JSONObject result = new JSONObject(output);
					// A product object replaces the row's loading placeholder in place, so getView
					// draws it as a finished product next time.
					if(!result.isNull("product")){
					
						// replace old json Object -> id;
						shops.put(id, result.getJSONObject("product"));
						
						
						
						refreshAdapter();
						
						
						
						// Counted after the refresh; once it reaches allLinkCount every expected
						// product has arrived, and the three pull labels switch to the same fixed
						// text.
						allLinkLoaded++;
						if(allLinkCount == allLinkLoaded){
							listview.getLoadingLayoutProxy().setPullLabel("โหลดสินค้าครบแล้ว");
							listview.getLoadingLayoutProxy().setRefreshingLabel("โหลดสินค้าครบแล้ว");
							listview.getLoadingLayoutProxy().setReleaseLabel("โหลดสินค้าครบแล้ว");
						}
					}
					else{
						// A missing product lowers the expected total instead of raising the
						// loaded count, so 5 links with 1 failure finish at 4 of 4.
						allLinkCount--;
						
						setLoadFailToShops(id);
						
						
						checkRefreshAdapter();
						
						
						Log.d("lnw" , "google search some url fail");
					}
					
					
				}
				
				catch (Exception e){
					handleFailLoad(output, indicator, id, e);
				}
			}
			else{
				//Something wrong with the network or the URL.
				setLoadFailToShops(id);
			}
		}
		
	};

	/**
	 * Same bookkeeping as an answer without a product: mark the row failed, drop it from the
	 * expected count, finish the wait if nothing else is pending, then log the raw output.
	 */
	private void handleFailLoad(String output, Object indicator, int id,
			Exception e) {
		setLoadFailToShops(id);
		
		
		allLinkCount--;
		checkRefreshAdapter();
		
		MikeUtils.mikeHandleError(e, "search view : product google search : get product type#1 fail on indicator "+ indicator);
		Log.e("lnw" ,output);
	}



	/**
	 * Replaces the row with a marker object whose only key is loadfail; getView shows any row with
	 * that key as a red error row. The key is unquoted, which the org.json parser accepts.
	 */
	private void setLoadFailToShops(int id) {
		try {
			shops.put(id,new JSONObject("{loadfail:true}"));
		} catch (Exception e) {
			MikeUtils.mikeHandleError(e, "google product search : fail to create load fail msg");
		}
	}



	/**
	 * Called after a link fails; equality here means no other load is pending, so the list is
	 * refreshed once and the labels are set as they are after a success.
	 */
	private void checkRefreshAdapter() {
		if( allLinkCount == allLinkLoaded ){

			refreshAdapter();
			listview.getLoadingLayoutProxy().setPullLabel("โหลดสินค้าครบแล้ว");
			listview.getLoadingLayoutProxy().setRefreshingLabel("โหลดสินค้าครบแล้ว");
			listview.getLoadingLayoutProxy().setReleaseLabel("โหลดสินค้าครบแล้ว");
			
	}
	}



	/**
	 * Hides the progress dialog, then builds the adapter over shops on first use or tells the
	 * existing one the array changed; either way the list re-reads the shared array.
	 */
	private void refreshAdapter() {
		
		
		if(pdialog!=null){
			pdialog.dismiss();
		}
		
		if( myAdapter == null ){
			myAdapter = new EasyAdapter(this,shops, AdapterMode.product,self);
			listview.setAdapter(myAdapter);
		}
		else{
			myAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Handles paged answers for "shop" and "product" modes. The answer carries error, the shops
	 * and products arrays, and the totals all or product_num; shops is checked first, so products
	 * are shown only when no shops came back.
	 */
	MikeHTTPInterface receiver = new MikeHTTPInterface(){

		@Override
		public void onResponse(String output) {

			try {

				
				JSONObject result = new JSONObject(output);
				
				if(pdialog!=null){
					pdialog.dismiss();
				}
				
				clearingFocus();
				
				
				
				// error is read as an int here; any non-zero value closes the activity after a
				// toast.
				if (result.getInt("error") == 0) {
					
					//show the result
					
					if(MikeUtils.checkJsonArrayEmpty(result,"shops")){
						// Both arrays empty means no results: paging stops and a zero view is laid
						// over the content, after any earlier one has been removed.
						if(MikeUtils.checkJsonArrayEmpty(result,"products")){
							
							removeZero();
							
							hasMoreResult = false;
							
							Toast.makeText(self, "no search result " + querySite  + " : "  + page, Toast.LENGTH_SHORT).show();
							
							
						    ViewGroup rootView = (ViewGroup)findViewById(android.R.id.content);

						    View zero = MikeUtils.getZero(ZeroType.no_search_shop, self);
							
						    rootView.addView(zero);
						}
						else{
							//this search type is product
							
							// The count header goes above the first page only.
							if(type.contentEquals("product") && myAdapter == null){
								
								TextView tv = new TextView(listview.getContext());
								
								tv.setText("สินค้า " + result.getString("product_num") + " ชิ้น");

								tv.setTextColor(getResources().getColor(R.color.highGray));
								
								listview.getRefreshableView().addHeaderView(tv);
								
								// 16 dp of padding on each side, converted to pixels for this
								// screen.
								int defPad = MikeUtils.convertDip2Pixels(listview.getContext(), 16);
								tv.setPadding(defPad,defPad,defPad,defPad);
							}  
							
							removeZero();
							

							
							JSONArray productList = result.getJSONArray("products");
							
							// myAdapter is null on the first page of a search (onQueryTextSubmit
							// resets it), so the answer replaces shops; later pages append to the
							// same array the adapter already holds.
							if( myAdapter == null ){
								self.shops = productList;
								
								myAdapter = new EasyAdapter(self,shops,AdapterMode.product,self);
								listview.setAdapter(myAdapter);
								listview.setOnItemClickListener(productClick);
							}
							else{
								
								for( int i = 0 ; i < productList.length(); i++){
									
									shops.put(productList.get(i));
								}

								myAdapter.notifyDataSetChanged();
								// Ends the pull that asked for this page.
								listview.onRefreshComplete();
								
							}
						}
						
 						
					}
					else {
						removeZero();
						
						JSONArray sh = result.getJSONArray("shops");	
						

						// First page: shops becomes the answer's array and a row click opens the
						// tagged shop; later pages append and close the pull.
						if( myAdapter == null ){
							shops = sh;
							myAdapter = new EasyAdapter(self,shops,AdapterMode.search_result,self);
							listview.setAdapter(myAdapter);
							listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
									Object tag = view.getTag();
									if(tag!=null){
										try {
											// The tag is the shop JSON that getView stored on the
											// row.
											ShopData shop = new ShopData((JSONObject)tag);
											
											SearchViews.this.openShop(shop);
											
											
											
										} catch (Exception e) {
											MikeUtils.mikeHandleError(e, "search view open shop parse json fail");
										}
									}
								}
							});
						}
						else{
							
							for( int i = 0 ; i < sh.length(); i++){
								shops.put(sh.get(i));
							}

							myAdapter.notifyDataSetChanged();
							listview.onRefreshComplete();
						}
					}
					
					
					
					
					// Compares the rows held with the reported total, which is all for shops and
					// product_num otherwise. For example 20 rows against a total of 20 stops
					// paging, while 20 against 45 leaves it on; in both cases the last-updated
					// label is set from the two counts.
					if(shops!=null){
						if(!result.isNull("all")){
							
							int allNum = result.getInt("all");
							
							listview.getLoadingLayoutProxy().setLastUpdatedLabel( MikeUtils.getMoreRowWord(shops.length(),allNum,"shop"));
							
							if( shops.length() >= allNum ){
								hasMoreResult = false;
								
								listview.getLoadingLayoutProxy().setPullLabel("โหลดร้านค้าครบแล้ว");
								listview.getLoadingLayoutProxy().setRefreshingLabel("โหลดร้านค้าครบแล้ว");
								listview.getLoadingLayoutProxy().setReleaseLabel("โหลดร้านค้าครบแล้ว");
								
								
								
							}
						}
						else if(!result.isNull("product_num")){
							
							int allNum = result.getInt("product_num");
							
							listview.getLoadingLayoutProxy().setLastUpdatedLabel( MikeUtils.getMoreRowWord(shops.length(),allNum,"product"));
							
							if( shops.length() >= allNum ){
								hasMoreResult = false;
								
								listview.getLoadingLayoutProxy().setPullLabel("โหลดร้านค้าครบแล้ว");
								listview.getLoadingLayoutProxy().setRefreshingLabel("โหลดร้านค้าครบแล้ว");
								listview.getLoadingLayoutProxy().setReleaseLabel("โหลดร้านค้าครบแล้ว");
								
								
								
							}
						}
					}
					
				}
				else{
					//api returned an error
					
					Toast.makeText(self, "read search result fail : " + querySite, Toast.LENGTH_SHORT).show();
					
					// An API error ends the activity instead of leaving an empty list.
					finish();
				}
				
			} catch (Exception e) {
				// A failed or unreadable answer ends the wait, and the next pull asks for the same page.
				MikeUtils.dismissProgressDialog(pdialog);
				if (listview != null) listview.onRefreshComplete();
				// For example a failed page 3 leaves page at 2, and the next pull raises it back
				// to 3.
				page--;
				MikeUtils.mikeHandleError(e, "search query error = " + output);
			}
		}
		
	};
	
	/**
	 * Removes the view tagged "zero" from wherever it sits under the content root; does nothing
	 * when none is present.
	 */
	private void removeZero(){
		View ogZero = findViewById(android.R.id.content).findViewWithTag("zero");
	
		if(ogZero!=null){
			ViewGroup ogParent = (ViewGroup) ogZero.getParent();
			
			ogParent.removeView(ogZero);
		}
	}
	
	/**
	 * Reads the search text and type from the intent, picks the shop for product mode, then sets
	 * up pulling from the end and starts the first search.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.search_view);
		
		this.querySite = getIntent().getStringExtra("query");

		
		type = getIntent().getStringExtra("type");
		
		if( type == null){
			finish();
			return;
		}

		if(!type.equals("productGlobal")){
			if( type.equals("product")){
				// Product mode looks for its shop in the intent first, then in the application's
				// temp map, then falls back to the application's own shop when yourAppURL is set.
				this.shopDat = (ShopData) MikeUtils.getNewResource(getIntent(), ShopData.class.toString());
				if(shopDat == null){
					this.shopDat = (ShopData)((LnwApplication) getApplication()).tempVar.get("shopData");	
				}
				

				if(shopDat==null && LnwApplication.yourAppURL!=null){
					shopDat = ((LnwApplication)getApplication()).yourAppShopData;
				}			
			}
		}
		
		
		// A missing query becomes empty, so the title and URL encoding never receive null.
		if(this.querySite==null){
			this.querySite = "";
		}

		this.setTitle("Search : " + querySite );
		
		
		// Must be set before firstLoad, because the response handlers use self for toasts and
		// adapters and return early when it is null.
		self = this;
		
		listview = (PullToRefreshListView)findViewById(R.id.search_listview);
		
		// Set a listener to be invoked when the list should be refreshed.
		listview.setMode(Mode.PULL_FROM_END);
		listview.setOnRefreshListener(new OnRefreshListener<ListView>() {
			
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				if( shopDat == null && querySite==null ){
					// Closing the pull is posted rather than called inside onRefresh, so it runs
					// after the callback returns.
					listview.post(new Runnable() {
						public void run() {
							listview.onRefreshComplete();
						}
					});
					return;
				}
				
				
				
				// Only a shop search, or a search in a shop, has further pages to ask for.
				if(hasMoreResult && (shopDat!=null || type.equals("shop"))){
					//have more result.
					
					page++;
					
					// query using search. return more result shop.
					new mikeHTTP(receiver,(LnwApplication)getApplication()).execute(new String[] { getURL() });
					
					
					// The dialog is shown after the request starts; receiver dismisses it once the
					// page arrives.
					pdialog = MikeUtils.getProgressDialog(SearchViews.this,"loading search result..." );
					
				}
				else{
					//no more result.
					
					listview.post(new Runnable() {
						public void run() {
							listview.onRefreshComplete();
						}
					});
					
				}
			}
		});
		
		firstLoad();	
	}
	

	/**
	 * Starts a search using page state the caller has already set: cancels the previous
	 * global-mode loaders, then either begins the Google-based link gathering or sends one paged
	 * request through receiver.
	 */
	private void firstLoad(){
		

		clearingFocus();
		
		
		//clear old Tasker
		for(int i = 0 ; i< productLoaders.size(); i++){
			// Each old loader is cancelled before the list it fed is replaced.
			productLoaders.get(i).cancel(true);
		}
		
		productLoaders = new ArrayList<mikeHTTP>();
		// Shop lookups of the old search were among them, so their wait lists go too.
		shopIDMatcher.clear();
		
		
		if(type.equals("productGlobal")){
			//search from google
			
			encodeQuerySite = "";
			try {
				// The encoded query is reused by the Google URL and by each per-shop product
				// search below.
				encodeQuerySite = URLEncoder.encode(querySite!=null? querySite : "", "UTF-8");

			} catch (Exception e) {
				MikeUtils.mikeHandleError(e, "search view : encode query error");
			}
			
			
			
			// Any dialog still showing is closed before a new one replaces the reference.
			MikeUtils.dismissProgressDialog(pdialog);
			pdialog  = MikeUtils.getProgressDialog(this, "searching products...");
			
			// Reads the Google results page. Each href is sorted into a product link, a sitemap to
			// expand, or a shop whose own search is run, and every product link becomes a
			// placeholder row holding product_url for getView to load later.
			mikeHTTP mh = new mikeHTTP(new MikeHTTPInterface() {
				
				@Override
				public void onResponse(String output) {
					if(listview==null){
						return;
					}
					
					// Starts a fresh array and a null adapter, so the first placeholder rebuilds
					// the adapter in checkInitShowList.
					shops = new JSONArray();
					myAdapter = null;
					
					//here the the thread done load result.
					String[] urls = MikeUtils.stringsFromReg(output,"href=\"([^\"]+)\"");
					
					//initials number of product variable.
					allLinkCount = 0;
					allLinkLoaded = 0;
					
   					int numUrl = urls==null? 0 : urls.length;
					
   
					
					//start load data from each url
					for(int i = 0 ; i < numUrl; i++){
						
						String url = urls[i];
						
						
						
						if(url!=null){
							// Unwraps Google's /url?q= redirect prefix and upgrades plain http
							// links to https.
							url = url.replace("/url?q=http","http");
							url = url.replace("http://","https://");
						}
						
						
						
						// Product pages count, but tag listings and links already pointing at
						// store JSON do not; translated copies are skipped before they are
						// counted.
						if( url.contains("/product/") 
							&& !url.contains("/product/tag") 
							&& !url.contains("/store/json/")
							){
							
							if(url.contains("translate.google.com")){
								continue;
							}
							
							
							
							//// listen to None-Store product ////
							allLinkCount++;
							
							
							// turn the product page link into its json endpoint
							url = url.replace("/product/", "/json/product/");

							String fixLastPath = MikeUtils.fixLastPathComponent(url);
							
							
							String[] breakDirectory = fixLastPath.split("/product/");
							
							
							
							if((breakDirectory.length >= 2) && (breakDirectory[1].contains("/"))){
								
								
								url = breakDirectory[0] + "/product/" + breakDirectory[1].split("/")[0];
							}
							else{
								//old way.
								url = fixLastPath;
							}
							
							
							try {
								// Each placeholder takes the next position in shops, and that
								// position is what its later load reports back as the indicator.
								JSONObject product = new JSONObject("{\"product_url\":\"" + url + "\"}");
								
								shops.put(product);
							}
							catch (Exception e) {
								MikeUtils.mikeHandleError(e, "search view google search : create product link fail");
							}
							
							
							checkInitShowList();
							
						}
						else if(url.contains("/sitemap.xml")){
							
							// A sitemap is fetched, and each product loc inside it is added as a
							// further placeholder, raising the expected count as it goes.
							productLoaders.add((mikeHTTP) new mikeHTTP(new MikeHTTPInterface() {
								
								@Override
								public void onResponse(String output) {
									if(self==null){
										return;
									}
									if(output!=null){
										
										String[] urls2 = MikeUtils.stringsFromReg(output,"<loc>([^>]+)</loc>");
										
										int numperlink = urls2.length;
										for( int i = 0 ; i < numperlink ; i++){
									
											if( urls2[i].contains("/product/") && !urls2[i].contains("/product/tag") ){
												
												allLinkCount++;
												
												
												String url = urls2[i];
												
												url = url.replace("/product/", "/json/product/");

												
												//new link
												url = MikeUtils.fixLastPathComponent(url);
												
												
												try {
													JSONObject product = new JSONObject("{\"product_url\":\"" + url + "\"}");
													
													shops.put(product);
												}
												catch (Exception e) {
													MikeUtils.mikeHandleError(e, "search view google search : create product link fail");
												}
											
												
												checkInitShowList();
											}
											
										}
										
									}
								}
							} , (LnwApplication)getApplication()).execute(new String[] {url
									
							
							}));
							
							
							
						}
						else if(url.contains(".lnwshop.com") && !url.contains("www.lnwshop.com")){
							
							
							try {								
								URL u = new URL(url);
								
								final String thisURL = u.getProtocol() + "://" + u.getHost();

								String productSearchURL = thisURL + "/json/search?q=" + encodeQuerySite;
								
								productLoaders.add((mikeHTTP) new mikeHTTP(new MikeHTTPInterface() {
									
									@Override
									public void onResponse(String output) {
										if(self==null){
											return;
										}
										if(output!=null){
											
											if(!MikeUtils.checkIsJson(output)){
												return;
											}
											
											
											try{
												JSONObject result = new JSONObject(output);
												
												// Here error is compared as a string, and each
												// returned product id becomes a placeholder at
												// thisURL/json/product/ followed by the id.
												if(result.getString("error").equals("0")){
													JSONArray products = result.getJSONArray("products");
													
													for(int i = 0 ; i < products.length(); i++){
														
														
														String url = thisURL + "/json/product/" + products.getJSONObject(i).get("id");

														
														JSONObject product = new JSONObject("{\"product_url\":\"" + url + "\"}");
														
														shops.put(product);
														
														Log.d("myapp", ">>>>>>>> load more more on " + url);
														
														allLinkCount++;
													}
													
													
													// The adapter is created or notified once per shop
													// answer, not once per product.
													checkInitShowList();
												}
											}
											
											catch (JSONException er) {
												
												Log.e("JSONException", "Error: " + er.toString());
												
												MikeUtils.mikeHandleError(er);
												
											}
											catch (Exception ef) {
												Log.e("Exception", "Error: " + ef.toString());
											}
										}
									}
								} , (LnwApplication)getApplication()).execute(new String[] {productSearchURL}));
								
								
								
								
								
							} catch (MalformedURLException e) {
								e.printStackTrace();
							}
							
						}
						
					}


					// The dialog closes once the link list is built; product rows keep showing
					// their own loading text.
					MikeUtils.dismissProgressDialog(pdialog);
				}

			},(LnwApplication)getApplication());
			
			// Google results for the fixed words lnwshop and product plus the encoded query.
			String searchURL = "https://www.google.com/search?q=lnwshop+product+" + encodeQuerySite;
			
			// Tracked like the other global loaders, so the next firstLoad cancels it.
			productLoaders.add(mh);
			mh.execute(new String[] { searchURL });
			
			
		}
		else{
			// Paged modes send one request through receiver, and any old dialog is replaced right
			// after.
			new mikeHTTP(receiver,(LnwApplication)getApplication()).execute(new String[] { getURL() });
			
			if( pdialog != null)
				pdialog.dismiss();
			
			pdialog  = MikeUtils.getProgressDialog(this, "loading search result...");
		}
		
		
		
			
	}
	
	/**
	 * Creates the adapter over shops the first time a placeholder exists and only notifies it
	 * afterwards, so the list follows the array as links are added.
	 */
	private void checkInitShowList(){
		

		
		if(myAdapter == null){
			myAdapter = new EasyAdapter(SearchViews.this,shops,AdapterMode.product,self);
			listview.setAdapter(myAdapter);
		}
		else{
			myAdapter.notifyDataSetChanged();
		}
		
	}
	

	private String getURL(){
		
		if(type.equals("shop")){
			return qurl + "?q="+Uri.encode(querySite) + "&p="+page;
		}
		else{
			
			return MikeUtils.getNewApiURL(shopDat) + "/json/search/"+page+
					"?q="+Uri.encode(querySite)+"&sort=name";
				
		}
		
	}
	
	@Override
	public void onResume() {
		clearingFocus();
		
		super.onResume();
	}
	
	
	/**
	 * Drops focus from the search box if the menu has created one, otherwise from whichever view
	 * holds it.
	 */
	private void clearingFocus(){

		if(searchView!=null){
			searchView.clearFocus();
		}
		else{
			View cv = getCurrentFocus();
			
			if(cv!=null){
				cv.clearFocus();
			}
		}
	}
	
	/**
	 * Inflates the search action and sets its hint: the first text for shop mode, the second for
	 * the two product modes.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu; this adds items to the action bar if it is present.
	    getMenuInflater().inflate(R.menu.options_menu, menu);
				
		searchView = (SearchView)menu.findItem(R.id.search).getActionView();
		
		
		String hint = "ค้นหาร้านค้า";
		
		if(type.equals("product") || type.equals("productGlobal")){
			hint = "ค้นหาสินค้า";
		}
		searchView.setQueryHint(hint);
		
		searchView.setOnQueryTextListener(new OnQueryTextListener() {
			
			// A submitted query restarts the search from scratch: the adapter is nulled so the
			// answer replaces shops, paging is turned back on from page 1, and then the box is
			// emptied and collapsed.
			@Override
			public boolean onQueryTextSubmit(String query) {
	            
				////REFRESH THIS QUERY
				
				listview.setMode(Mode.PULL_FROM_END);
				
				searchView.setFocusable(false);
				
				myAdapter = null;
			   	hasMoreResult = true;
				page = 1;					
				querySite = query;
				setTitle("Search : " + querySite );
				firstLoad();
				
				searchView.setQuery("", false);
				searchView.setIconified(true);
				
				return true;
			}
			
			@Override
			public boolean onQueryTextChange(String newText) {
				// Typing alone starts nothing; only a submit searches.
				return true;
			}
			
			
			
		});
		
		
	    return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Called by EasyAdapter for every row. Shop mode fills a shop row and tags it with the shop
	 * JSON, product mode hands off to the adapter's product view, and global mode acts on the
	 * state of the row's object as described below.
	 */
	@Override
	public View getView(int position, View convertView, Object item,
			LayoutInflater inflater, ViewGroup parent) throws JSONException {
		
		if( type.equals("shop")){
			//search shop
			
			
			if( convertView == null ){
			convertView = inflater.inflate(R.layout.search_row_content, null);
				}

			JSONObject shop = (JSONObject)item;
			
			MikeUtils.setTextView(convertView,R.id.shop_title,MikeUtils.unescapeSpecialChar(shop.getString("name")),"",true);
			MikeUtils.setTextView(convertView,R.id.shop_desc, MikeUtils.unescapeSpecialChar(shop.getString("desc")),"",true);
			
			ImageView icon = (ImageView)convertView.findViewById(R.id.shop_image);
			
			// Without an avatar, the nopicture image on the shop's own domain is used.
			String nopic = "http://"+ shop.getString("domain") +"/images/nopicture.jpg";

			
			MikeUtils.loadImageTo(!shop.isNull("avatar")? shop.getString("avatar") : nopic, icon, null);
			
			convertView.setTag(shop);
		}
		else{
			
			if( type.equals("product")){
			
				// Before the adapter exists there is no product view to build, so the recycled
				// view is returned unchanged.
				if(myAdapter==null){
					return convertView;
				}

				
				
				
				
				return myAdapter.getProductView(position, convertView, parent);
			}
			else{
				if(type.equals("productGlobal")){
					
					if(myAdapter==null){
						return convertView;
					}
					
					JSONObject product = (JSONObject)item;
					
					
					
					// Row states in global mode: loadfail means a failed load; neither product_url
					// nor loading means a finished product; product_url means a load must start
					// now; loading alone means the row was already handed out and only waits.
					if(!product.isNull("loadfail")){
						return showRowWord("[ขออภัย] โหลดข้อมูลสินค้าชิ้นนี้ไม่สำเร็จ", Color.RED);
					}
					
					
					
					
					
					
					
					if(product.isNull("product_url") && product.isNull("loading") ){
						//the product is already loaded.
						
						//Empty product slot will already have the "loading" key.
						//finished product WILL NOT have this key
						//a temporary "Loading..." row must not be reused for the product view.
						
						if( convertView == null || (convertView.getTag()!=null && convertView.getTag().toString().equals("temp"))){
							convertView =null;
						}
						
						
						View productView = myAdapter.getProductView(position, convertView, parent);
						
						
						productView.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								
								
								try{
									JSONObject product = (JSONObject)v.getTag();
									

									String shopDomain = product.getString("url").replace("http://","").split("/")[0];
									
									ShopData shop = new ShopData(shopDomain);
									ProductData2 p = new ProductData2(product, shop);
									
									openProduct(p);
									
									
								}
								catch(Exception e){
									MikeUtils.mikeHandleError(e, "search google view : open product fail");
								}
								
								
							}
							
							
						});
						
						
						return productView;
						
					}
					

						
						
					
					//check product_url exist** mean we will need to reload it.
					
					if(!product.isNull("product_url")){
						
						String product_url = product.getString("product_url");
						
						
						///////ASYC.
						
						if(product_url.contains("https://api") || product_url.contains("http://")){
							
							startLoadGoogleProduct(position, product.getString("product_url"));
							

						}
						else{

							// The key comes from the row as it still stands in shops, before it is
							// turned into a loading object below.
							JSONObject ogShop = shops.getJSONObject(position);


							
							String shopQuery = extractQueryFromURL(ogShop.getString("product_url"));
							
							
							Object existShopData = shopIDMatcher.get(shopQuery);
							
							
							
							
							// A pending lookup (a list) just gains this position; a resolved id (a
							// String) lets the product load at once.
							if( existShopData != null ){
								if(existShopData instanceof java.util.ArrayList){

								
									Log.e("lnw","add more position to wait (" + position + ")");
									
									ArrayList<Integer> array = (ArrayList<Integer>)existShopData;
									
									array.add(position);
									
									shopIDMatcher.put(shopQuery, array);
									
								}
								else{

									Log.e("lnw","load product data of position (" + position + ")");
									

									
									
									// Same rebuild the lookup callback does, using the id already
									// stored.
									String productRest = ogShop.getString("product_url").split("/json/")[1];
									
									
									String productURL = ("https://api" + (String)existShopData + ".lnwshop.com/json/"  + productRest);
									
									//replace with the loading job already.
									shops.put(position, ogShop);
									
									startLoadGoogleProduct(position, productURL);
								}
							}
							else{
								Log.e("lnw","load shop data (" + position + ")");
								// No entry yet: a shop search is sent for this key and this
								// position starts the wait list; later rows of the same shop join
								// that list instead of searching again.
								mikeHTTP mhs = new mikeHTTP(new  MikeHTTPInterface(){

									@Override
									public void onResponse(String output,
											Object indicator) {
										
										if( shops == null ){
											return;
										}
										
										
										try {
											
											
											// This local array shadows the activity's shops field;
											// the field is reached through SearchViews.this.shops
											// below. A failed lookup (null output) finds no shop.
											JSONArray shops = output == null ? new JSONArray() : new JSONObject(output).getJSONArray("shops");
											

											// The indicator is the position that started the
											// lookup; by now getView has turned that row into a
											// loading object, so the key is read from loading
											// first.
											int currentPositionIndicator = (int)indicator;
											
											JSONObject shop = SearchViews.this.shops.getJSONObject(currentPositionIndicator);
											
											String shopQuery2 = "";
											if(shop.has("loading")){
												shopQuery2 = extractQueryFromURL(shop.getString("loading"));
											}
											else if(shop.has("product_url")){
												shopQuery2 = extractQueryFromURL(shop.getString("product_url"));
											}
											
											
											Log.e("lnw","done load shop data (" + currentPositionIndicator + ")" +  "(" + shopQuery2 + ")" );
											
											
											
											// The wait list stored before the request; all of its
											// positions get the same shop.
											ArrayList<Integer> array = (ArrayList<Integer>)shopIDMatcher.get(shopQuery2);
											
											

											if( shops.length() > 0 ){
												// The first shop found supplies the id, which
												// replaces the wait list in shopIDMatcher so later
												// rows load straight away.
												String domain = shops.getJSONObject(0).getString("id");
												
												shopIDMatcher.put(shopQuery2,domain);
												
												for( int i = 0 ; i < array.size() ; i++){
													
													Log.e("lnw","load product data (" + currentPositionIndicator + ")");

													int positionIndicator = array.get(i);

													JSONObject sh = SearchViews.this.shops.getJSONObject(positionIndicator);
													
													
													
													
													
													String productRest = sh.getString("loading").split("/json/")[1];
													String url = "https://api" + domain + ".lnwshop.com/json/" + productRest;
													
													// add to the list again
													sh.put("product_url", url);
													SearchViews.this.shops.put(positionIndicator,sh);
													
													startLoadGoogleProduct(positionIndicator, url);
													
													
													
												}
											
											}
											else{
												
												// With no shop found, every waiting position is
												// marked as failed, which getView shows as a red
												// error row; rows drawn later ask again.
												shopIDMatcher.remove(shopQuery2);
												for( int i = 0 ; i < array.size() ; i++){
													int positionIndicator = array.get(i);
													
													Log.e("lnw","set product fail no shop (" + positionIndicator + ")");
													SearchViews.this.shops.put( positionIndicator,
															new JSONObject("{loadfail:true}")
															);
													
													refreshAdapter();
												}
											}
											
											
										} catch (JSONException e) {
											e.printStackTrace();
										}
										
									}
									
								}, position , (LnwApplication)getApplication());
								
								
								
								String shopSearch = "https://api.lnwshop.com/json/search?q=" + shopQuery;
								
								ArrayList<Integer> array = new ArrayList<Integer>();
								array.add(position);
								
								// Stored before the request runs, so rows drawn during the lookup
								// find the list and wait on it.
								shopIDMatcher.put(shopQuery, array);
								
								
								productLoaders.add(mhs);
								mhs.execute(new String[] { shopSearch });
							}
							///////
							
							
							//get Shop First,
							///then load Product by using shop domain.
							
							
							
						}
 					}


					//keeping the "loading" so it can be feeded again later.					
					if(product.has("product_url")){
						// Whichever branch ran above, the row becomes a loading object without
						// product_url, so drawing it again starts no second request; the URL stays
						// under loading for the shop lookup to read.
						shops.put(position, new JSONObject("{\"loading\":\"" + product.getString("product_url") + "\"}"));
					}
					else if(product.has("loading")){
						shops.put(position, new JSONObject("{\"loading\":\"" + product.getString("loading") + "\"}"));
					}
					else{
						
						//notthing to load
						shops.put(position, new JSONObject("{\"loading\":\"true\"}"));
					}

					
					// The placeholder is a temp-tagged TextView, which the finished-product branch
					// refuses to recycle.
					return showRowWord(" Loading... ",Color.WHITE);
					
					
				}
				
			}
			
		}
		
		return convertView;
	}
	
	private String extractQueryFromURL(String url){
		return url.split("/json/")[0].replace("http://", "").replace("https://", "").replace("www.", "").replace("/en","").replace(".lnwshop.com", "");
	}

	/**
	 * Loads one product with its row position as the indicator, routes the answer to
	 * googleProductReceiver, and tracks the loader so it can be cancelled.
	 */
	private void startLoadGoogleProduct(int position, String ogURL){
		Log.d("myapp", "indicator " + position + " : " + ogURL );
		
		mikeHTTP mh = new mikeHTTP(googleProductReceiver, position,(LnwApplication)getApplication());
		
		productLoaders.add(mh);
		mh.execute(new String[] { ogURL });
	}

	/**
	 * Builds a text-only row the size of a product row, centred and tagged "temp" so it is not
	 * reused as a product view.
	 */
	private TextView showRowWord(String s, int textColor) {
		
		Point size = EasyAdapter.getRowSize(AdapterMode.product, this);
		
		TextView convertView = new TextView(this);
		
		MikeUtils.setSizeList(convertView, size.x, size.y);
		
		convertView.setText(s);
		
		convertView.setTextColor(textColor);
		
		convertView.setGravity( Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL );
		convertView.setTag("temp");
		
		return convertView;
	}
	
	/**
	 * Clears MainActivity.searchFlag and nulls the fields that pending callbacks check (self,
	 * listview, shops), so answers arriving after the activity is gone return early.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		MainActivity.searchFlag = false;
		

		listview = null;
		pdialog = null;
		querySite = null;
		searchView = null;
		self = null;

		qurl = null;
		
		myAdapter = null;
		shops = null;
		receiver = null;

		shopDat = null;
		
		type = null;
	}
}
