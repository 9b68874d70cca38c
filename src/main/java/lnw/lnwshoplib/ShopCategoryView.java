/*
 * Shows one shop category as a single pull-to-refresh list: a request to the category JSON
 * endpoint returns subcategories, a first page of products and cart data. The subcategories and
 * products are merged into one flat JSONArray (dataForAdapter) that an EasyAdapter renders by
 * calling back into getView. Pulling from the end fetches further pages and appends them, and a
 * sort-bar header re-sorts the loaded products by name or price and rebuilds the adapter. The
 * fields categoryDatas, productDatas, dataForAdapter and isHidingCat are shared by the network
 * callbacks, the click handlers and combineAndSetRoof, so isHidingCat must be set before that
 * method runs.
 */
package lnw.lnwshoplib;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import lnw.lnwshop.datatype.ShopData;
import lnw.lnwshoplib.datatype.ProductData2;
import lnw.lnwshoplib.datatype.ZeroType;
import lnw.lnwshoplib.interfaces.BasicCall;
import lnw.lnwshoplib.interfaces.EasyAdapterInterface;
import lnw.lnwshoplib.interfaces.MikeHTTPInterface;

import mike.utils.CartButtonUtils;
import mike.utils.EasyAdapter;
import mike.utils.EasyAdapter.AdapterMode;
import mike.utils.MikeHub;
import mike.utils.MikeMapView;
import mike.utils.MikeText;
import mike.utils.MikeUtils;
import mike.utils.MyAnalyticAction;
import mike.utils.MyAnalyticCategory;
import mike.utils.MyAnalyticHelper;
import mike.utils.mikeHTTP;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;

/**
 * Fragment that also acts as the row factory for its EasyAdapter: each adapter built here receives
 * this instance and calls getView for every row.
 */
public class ShopCategoryView extends BaseContainerFragment implements EasyAdapterInterface{


	/**
	 * The pull-to-refresh wrapper; getRefreshableView gives the inner ListView that holds the
	 * header, rows and footer.
	 */
	PullToRefreshListView shopCategory;
	EasyAdapter adapter;
	SearchView searchView;
	ShopData shopData;
	String catID;
	LinearLayout sortBar;
	/**
	 * Becomes true once a touch release finds the list scrolled to its very top, which stops the
	 * touch listener from snapping back to position 2.
	 */
	Boolean isSortBarOpened = false;
	/**
	 * Both are keyed by running index through getJsonArrNames, so toJSONArray with the same index
	 * list reads the entries back in order.
	 */
	JSONObject productDatas,categoryDatas;
	/**
	 * Stays -1 until the first response gives the height of the filler footer.
	 */
	int footHeight = -1;
	RelativeLayout footView;
	View cartButton = null;
	TextView product_num_header = null;
	String pageTitle;
	/**
	 * The flat row list the current adapter shows: shown categories, an optional show-more entry,
	 * then products.
	 */
	JSONArray dataForAdapter;
	ViewGroup layout_2;
	/**
	 * Holds this fragment so the anonymous listeners can pass it to helpers; onDestroy clears it.
	 */
	ShopCategoryView self;
	ProgressDialog pd;
	
	/**
	 * Page 1 comes from the first request, whose URL carries no page number; each pull increments
	 * this before asking for the next page.
	 */
	int page = 1;
	
	/**
	 * Puts the category id under "id" and the shop data under "shop"; onCreate reads both keys
	 * back.
	 */
	public static final ShopCategoryView newInstance(final String id,ShopData shopData)
	{
		ShopCategoryView f = new ShopCategoryView();
	    Bundle bundle = new Bundle(2);
	    bundle.putString("id", id);
	    bundle.putParcelable("shop",shopData);
	    f.setArguments(bundle);
	    return f;
	}
	/**
	 * Builds the whole view tree and starts the first category request here rather than in
	 * onCreateView, so the view can be handed back again on later onCreateView calls.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		self = this;
		pd = MikeUtils.getProgressDialog(getActivity(), "loading category...");
		
		
		// With no arguments, the category id is empty and the shop comes from the application-wide
		// shop data.
		if(getArguments()==null)
		{
			catID = "";
			shopData = ((LnwApplication)getActivity().getApplication()).yourAppShopData;
		}else
		{
			catID = getArguments().getString("id");
			Bundle mysBundle = this.getArguments();
			// The bundle needs ShopData's class loader to rebuild the parcelable it holds.
			mysBundle.setClassLoader(ShopData.class.getClassLoader());
			shopData = mysBundle.getParcelable("shop");
		}	
		
		layout_2 = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.shop_category_view, null);
		shopCategory = (PullToRefreshListView) layout_2.findViewById(R.id.shop_category_list);
		
		
		// Only pulling from the end is allowed, because that gesture is how further pages are
		// loaded.
		shopCategory.setMode(Mode.PULL_FROM_END);
        shopCategory.getRefreshableView().setBackgroundColor(getResources().getColor(R.color.lowGray));
		shopCategory.getRefreshableView().setDivider(null);
        shopCategory.getRefreshableView().setDividerHeight(0);
		
        // pulling from the end loads the next page of products
        shopCategory.setOnRefreshListener( new OnRefreshListener<ListView>() {

			// Once the tag reads "load done" no request is sent; the spinner is released in a post
			// so the pull gesture can finish first.
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				if (shopCategory.getTag()!= null && shopCategory.getTag().toString().equals("load done")) {
					shopCategory.post(new Runnable() {
						
						@Override
						public void run() {
							if(shopCategory!=null)
							{
								shopCategory.onRefreshComplete();
								
							}
						}
					});
				}else
				{
					// The page is raised before the request and lowered again if the response
					// cannot be parsed, so the next pull asks for the same page again.
					page++;
					mikeHTTP m=new mikeHTTP(new MikeHTTPInterface() {
									

						@Override
						public void onResponse(String result) {
							 
							try {
								JSONObject json=new JSONObject(result);
								if(!MikeUtils.checkJsonArrayEmpty(json, "products"))
								{
									
									JSONArray p=json.getJSONArray("products");
									
									// New keys continue after the loaded products; with 20
									// products held and a page of 20, the new ones take keys 20 to
									// 39.
									int startInt = productDatas == null ? 0 : productDatas.length();
									JSONArray jArr = self.getJsonArrNames(startInt, p.length());
									JSONObject jObj = p.toJSONObject(jArr);
									Iterator<String> iter = jObj.keys();
									
									while(iter.hasNext())
									{
										String key = iter.next();
										// Only object entries are copied into productDatas; the
										// same page is also appended to the adapter list by
										// combineMore.
										if(jObj.get(key) instanceof JSONObject)
										{
											productDatas.put(key, jObj.get(key));
											
										}
									}
									
									dataForAdapter = combineMore(dataForAdapter,p);
									JSONObject category=json.getJSONObject("category");
									shopCategory.getLoadingLayoutProxy()
										.setLastUpdatedLabel(MikeUtils.getMoreRowWord(productDatas.length(),category.getInt("product_num"), "product"));
							        adapter.notifyDataSetChanged();
							        // All products are in once the loaded count reaches the
							        // category's product_num; the tag then blocks further requests
							        // and the pull labels all show the same finished text.
							        if(productDatas.length() >= category.getInt("product_num"))
							        {
							        	shopCategory.onRefreshComplete();
									    shopCategory.setTag("load done");
						           	
							        	shopCategory.getLoadingLayoutProxy().setPullLabel("โหลดสินค้าครบแล้ว");
								        shopCategory.getLoadingLayoutProxy().setRefreshingLabel("โหลดสินค้าครบแล้ว");
								        shopCategory.getLoadingLayoutProxy().setReleaseLabel("โหลดสินค้าครบแล้ว");
							        }
								}else
								{
									shopCategory.onRefreshComplete();
								    shopCategory.setTag("load done");
					           	
						        	shopCategory.getLoadingLayoutProxy().setPullLabel("โหลดสินค้าครบแล้ว");
							        shopCategory.getLoadingLayoutProxy().setRefreshingLabel("โหลดสินค้าครบแล้ว");
							        shopCategory.getLoadingLayoutProxy().setReleaseLabel("โหลดสินค้าครบแล้ว");

								}
								
								
							} catch (Exception e) {
								MikeUtils.mikeHandleError(e, "shop category fail to parse json on more product read");
								page--;
							}
							// Runs after both success and failure, so the loading spinner never
							// stays open.
							if(shopCategory!=null)
							{
								shopCategory.onRefreshComplete();
							}
						}
					},(LnwApplication)getActivity().getApplication());
					// An empty category id is sent as "0" in the paged URL, and the cookie query
					// comes last.
					m.execute(MikeUtils.getNewApiURL(shopData)+"/json/category/"+(catID.length()==0?"0":catID)+"/"+page+"?"+MikeUtils.getCookieWithTime((LnwApplication)getActivity().getApplication()));
						
				}
				
			}
		});
        // The sort bar must exist before the posted task below adds it as a list header.
        setupSortBar();
        
        Handler myHandler;
        myHandler = new Handler();
        // Posted to the main thread's queue, so it runs after onCreate returns; the null check
        // covers a fragment destroyed before it runs.
        myHandler.post(new Runnable() {
			
			@Override
			public void run() {
				if(shopCategory!=null)
				{
					shopCategory.getRefreshableView().addHeaderView(sortBar);
				}
			}
		});
        
        
		LnwApplication app = (LnwApplication) getActivity().getApplication();
        mikeHTTP m=new mikeHTTP(new MikeHTTPInterface() {

			@Override
			public void onResponse(String result) {
				
				// A null result means the request failed: show a short toast when still attached,
				// close the dialog and stop.
				if(result==null)
				{
					if(getActivity()!=null)
						Toast.makeText(getActivity().getApplicationContext(), "load error please try again", Toast.LENGTH_SHORT).show();
					MikeUtils.dismissProgressDialog(pd);
					return;
				}
				try {
					
					JSONObject json=new JSONObject(result);
		            	
		            
					// The list is set up only when "error" is present and equals 0; on any other
					// response only the finally block runs and closes the dialog.
					if(!json.isNull("error")&&json.getInt("error")==0)
		            {
		            	JSONObject category=json.getJSONObject("category");
		            	// The product-count header is created once and reused by every roof row
		            	// that getView builds.
		            	if(product_num_header==null)
		            	{
		            		product_num_header = new TextView(getActivity());
		            		product_num_header.setText("สินค้า "+category.getString("product_num")+" ชิ้น");
		            		int padding = MikeUtils.convertDip2Pixels(getActivity(), 16);
		            		product_num_header.setTextColor(getResources().getColor(R.color.veryHighGray));
		            		product_num_header.setPadding(padding, padding, padding, padding);
		            	}
		            	
		            	if(!category.isNull("name"))
		            	{
		            		// The title text keeps the HTML-stripped name for onResume, while the
		            		// activity title gets the name rendered from HTML.
		            		pageTitle = Jsoup.parse(category.getString("name")).text();
		            		if(getActivity()!=null)
		            		{
		            			getActivity().setTitle(Html.fromHtml(category.getString("name")));
		            		}
			            	
		            	}
		            	JSONArray cat=json.getJSONArray("categories");
		            	
		            	JSONArray jArr = self.getJsonArrNames(0, cat.length());
		            	categoryDatas = cat.toJSONObject(jArr);
		            	
		            	// Estimated height of every category row, all categories counted, even
		            	// those hidden behind the show-more row.
		            	int catHeight = categoryDatas == null ? 0 :EasyAdapter.getRowSize(AdapterMode.category,getActivity()).y*categoryDatas.length(); 

		            	// With no products, an empty-state view is added beside the list in its
		            	// parent, and the category rows are still built.
		            	if(MikeUtils.checkJsonArrayEmpty(json, "products"))
		            	{
		            		((ViewGroup)shopCategory.getParent()).addView(MikeUtils.getZero(ZeroType.no_category, getActivity()));
		            	}
		                
		            	JSONArray p=json.getJSONArray("products");
		                jArr = self.getJsonArrNames(0, p.length());
		                productDatas = p.toJSONObject(jArr);
		                
		            	int proHeight = productDatas == null ? 0 :EasyAdapter.getRowSize(AdapterMode.product,getActivity()).y*productDatas.length(); 
		            	
		            	
		            	int displayHeight = MikeUtils.getDisplaySize(getActivity()).y;
		            	
		            	
		            	
		            	shopCategory.getLoadingLayoutProxy()
							.setLastUpdatedLabel(MikeUtils.getMoreRowWord(productDatas.length(),category.getInt("product_num"), "product"));

		            	
		            	// When the first page already holds every product, pulling is switched
		            	// off.
		            	if(productDatas.length() >= category.getInt("product_num"))
		            	{
		            		
		            		shopCategory.setMode(Mode.DISABLED);
		            	}
		            	
		                
		                
		                // The filler footer takes up whatever screen height the rows leave; for a
		                // 1280 px screen, two 100 px category rows and five 200 px product rows
		                // give 1280 - 200 - 1000 = 80.
		                footHeight = displayHeight - catHeight - proHeight;
		                
		                footView = new RelativeLayout(getActivity().getApplicationContext());
		                footView.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, footHeight));
		                ListView lv = shopCategory.getRefreshableView();
		                // The footer is added as not selectable, so it takes no clicks.
		                lv.addFooterView(footView,null,false);
		                
		                JSONArray sendArr = new JSONArray();
		                // Only the first getSuitableCatSize categories are placed in the list at
		                // first.
		                int catSize = getSuitableCatSize();
		                for(int i=0;i<catSize;i++)
		                {
		                	sendArr.put(cat.getJSONObject(i));
		                }
		                
		                // not all categories fit: add a row that shows the rest on click
		                if(catSize != cat.length())
		                {
		                	// Set before combineAndSetRoof runs, because that method reads it to
		                	// find where the products start.
		                	isHidingCat = true;
		                	JSONObject catAmountObject = new JSONObject();
		                	catAmountObject.put("cat_amount", categoryDatas.length());
		                	sendArr.put(catAmountObject);
		                }
		                
		                
		                // With 3 categories shown out of more, sendArr holds 3 categories plus the
		                // cat_amount row, so the products start at index 4.
		                dataForAdapter = self.combineAndSetRoof(sendArr, p);
		                adapter=new EasyAdapter(getActivity(),dataForAdapter,AdapterMode.shop_category,self);
		                shopCategory.setAdapter(adapter);
		                // Posted so the selection is applied after the adapter has laid out its
		                // rows; it scrolls past the leading header rows so the sort bar starts out
		                // of view.
		                shopCategory.post(new Runnable() {
							
							@Override
							public void run() {
								if(shopCategory!=null)
								{
									shopCategory.getRefreshableView().setSelection(2);
								}
							}
						});
		                
		                
		                // On each touch release before the sort bar is opened, stopping at
		                // position 1 snaps the list to position 2, and reaching position 0 marks
		                // the bar as opened; returning false lets the list go on scrolling as
		                // usual.
		                lv.setOnTouchListener(new OnTouchListener() {
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								if(event.getAction() == MotionEvent.ACTION_UP)
								{
									ListView lv = shopCategory.getRefreshableView();
									if(!isSortBarOpened)
									{
										if(lv.getFirstVisiblePosition()==1)
										{
											lv.setSelection(2);
										}else if(lv.getFirstVisiblePosition()==0)
										{
											isSortBarOpened = true;
											
										}
										
									}
								}
								return false;
							}
						});

		                shopCategory.setOnItemClickListener(new OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								// Rows are told apart by the tags getView sets; an untagged row
								// takes no click.
								if(view.getTag() == null)return;
								if(view.getTag().equals("catButton"))
								{
									// The show-more row works once: it rebuilds the list with
									// every category and every loaded product, then scrolls past
									// the headers again.
									if(isHidingCat)
									{
										isHidingCat = false;
										try {
											// isHidingCat is cleared above first, so
											// combineAndSetRoof starts the products after the full
											// category count.
											JSONArray cat = categoryDatas.toJSONArray(self.getJsonArrNames(0, categoryDatas.length()));
											JSONArray prod = productDatas.toJSONArray(self.getJsonArrNames(0, productDatas.length()));
											dataForAdapter = self.combineAndSetRoof(cat,prod);
											adapter=new EasyAdapter(getActivity(),dataForAdapter,AdapterMode.shop_category,self);
							                shopCategory.setAdapter(adapter);
							                adapter.notifyDataSetChanged();
											
							                shopCategory.post(new Runnable() {
												
												@Override
												public void run() {
													shopCategory.getRefreshableView().setSelection(2);
													
												}
											});
										} catch (Exception e) {
											MikeUtils.mikeHandleError(e,"shop category view : click to show hided category fail");
										}
									}
									return;
								}else if(view.getTag().equals("product") || view.getTag().equals("product1"))
								{
									// The ProductData2 that setProductView stored on the title
									// view is what gets opened.
									TextView list_title = (TextView) view.findViewById(R.id.list_title);
									Object tag = list_title.getTag();
									if(tag != null)
									{
										ProductData2 productData = (ProductData2) tag;
										MikeHub.openProduct(self,productData);
									}
									
									return;
								}else
								{	
									// Any other row is a category row, whose image tag holds the
									// category id that getView stored.
									ImageView image = (ImageView) view.findViewById(R.id.shop_category_image);
									String position_id = image.getTag().toString();
									MikeHub.openCategory(self, position_id,shopData);
								}
							}
						});
		                
		        		// The cart data from the same response seeds the floating cart button
		        		// placed in the main layout.
		        		JSONObject cartData = json.getJSONObject("cart");
		        		ViewGroup parent = (ViewGroup) layout_2.findViewById(R.id.shop_category_main);
		        		Point display = MikeUtils.getScreenSize(getActivity());
		        		cartButton = CartButtonUtils.getCartButton(getActivity().getLayoutInflater(),cartData,parent,display,MikeUtils.getActionBarHeight(getActivity()));
		        		cartButton.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								
								// The callback opens the cart basket; CartButtonUtils.cartClicked
								// receives it together with the API base URL.
								BasicCall bc = new BasicCall() {
									
									@Override
									public void CallBack() {
										MikeHub.openCartBasket(self,shopData);
										
									}
								};
								try {
									CartButtonUtils.cartClicked(self,(LnwApplication)getActivity().getApplication(), v,bc,MikeUtils.getNewApiURL(shopData));
								} catch (Exception e) {
									MikeUtils.mikeHandleError(e,"cart button shop : read cart data error");
								}
							}
						});
		        		
		            }
					
					
				} catch (Exception e) {
	            	Log.e("mike", "shop category json error");
	            	MikeUtils.mikeHandleError(e);
				}finally
				{
					// Runs after success and after failure, so the loading dialog always closes.
					if(pd!=null)
					{	
						MikeUtils.dismissProgressDialog(pd);
					}
				}
			}
        },app);
        // Unlike the paged URL, this one puts catID in as it is, with no "0" for an empty id.
        m.execute(MikeUtils.getNewApiURL(shopData)+"/json/category/"+catID+"?"+MikeUtils.getCookieWithTime(app));
        
        
		
	}
	
	// places the products after the shown category rows; the first product is marked as roof
	public JSONArray combineAndSetRoof(JSONArray categoryDatas,JSONArray productDatas) throws JSONException
	{

		// Products start after the rows already in the list: the shown categories plus one for the
		// show-more row while hiding, else the full category count, and 0 when no categories were
		// loaded.
		int mainStart = 0;
		if(isHidingCat)
		{
			mainStart = getSuitableCatSize() + 1;
		}else
		{
			mainStart = this.categoryDatas == null ? 0 : this.categoryDatas.length();
		}
		if(this.categoryDatas == null)
		{
			mainStart = 0;
		}
		for(int i=0;i<productDatas.length();i++)
		{
			// Only the first product carries isRoof, which makes getView draw the product-count
			// header above it; any isRoof left from an earlier build on another product is
			// removed.
			if(i==0)
			{
				JSONObject jobj = productDatas.getJSONObject(i);
				jobj.put("isRoof", true);
				// put with an index fills the given position, so the products land right after the
				// categories in the array that was passed in, and that same array is returned.
				categoryDatas.put(mainStart,jobj);
			}else
			{
				JSONObject jobj = productDatas.getJSONObject(i);
				if(!jobj.isNull("isRoof"))jobj.remove("isRoof");
				categoryDatas.put(mainStart+i,jobj);
			}
		}
		return categoryDatas;
	}
	
	/**
	 * Appends a page of products to the end of the adapter list; the passed array is changed and
	 * returned.
	 */
	public JSONArray combineMore(JSONArray categoryDatas,JSONArray productDatas) throws JSONException
	{
		// With 24 rows already listed, a page of 20 fills positions 24 to 43.
		int startMore = categoryDatas.length();
		for(int i=0;i<productDatas.length();i++)
		{
			categoryDatas.put(startMore+i, productDatas.get(i));
		}
		return categoryDatas;
	}
	
	/**
	 * Builds the sort-bar header: list and thumbnail buttons that only track a click and show a
	 * toast, and name and price buttons that re-sort the loaded products.
	 */
	private void setupSortBar()
	{
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		sortBar = (LinearLayout) inflater.inflate(R.layout.shop_category_sort_bar, null);
		
		ViewTreeObserver vto = sortBar.getViewTreeObserver(); 
		// The bar's height is set from its width once it has been laid out, and the listener then
		// removes itself so this runs only once; an 800 px wide bar becomes 800 * 11 / 80 = 110 px
		// tall.
		vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() { 
		        @Override 
		        public void onGlobalLayout() {
		        	if(sortBar == null)return;
		        	MikeUtils.setSize(sortBar, sortBar.getWidth(), sortBar.getWidth()*11/80);
		        	ViewTreeObserver obs = sortBar.getViewTreeObserver();
		        	obs.removeOnGlobalLayoutListener(this);
		            }
		    });
		
		ViewGroup name = (ViewGroup) sortBar.findViewById(R.id.shop_category_sort_name);
		ViewGroup price = (ViewGroup) sortBar.findViewById(R.id.shop_category_sort_price);
		
		View list = sortBar.findViewById(R.id.shop_category_sort_list);
		
		View thumb = sortBar.findViewById(R.id.shop_category_sort_thumb);
		
		// Each sort button keeps its own direction in its tag, starting at 0 so its first click
		// sorts ascending.
		name.setTag(0);
		price.setTag(0);
		
		MikeUtils.setClickEffect(list);
		
		list.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MyAnalyticHelper.doTrack("ดูสินค้ารูปแบบลิสต์", MyAnalyticAction.click, MyAnalyticCategory.product, getActivity().getApplication());
				Toast.makeText(v.getContext(), "under construction", Toast.LENGTH_SHORT).show();
			}
		});
		
		MikeUtils.setClickEffect(thumb);
		
		thumb.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MyAnalyticHelper.doTrack("ดูสินค้ารูปแบบตาราง(Thumbnail)", MyAnalyticAction.click, MyAnalyticCategory.product, getActivity().getApplication());
				Toast.makeText(v.getContext(), "under construction", Toast.LENGTH_SHORT).show();
			}
		});

		MikeUtils.setClickEffect(name);
		
		name.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MyAnalyticHelper.doTrack("จัดเรียงสินค้าตามชื่อ", MyAnalyticAction.click, MyAnalyticCategory.product, getActivity().getApplication());
				TextView name_text = (TextView) sortBar.findViewById(R.id.name_text);
				TextView name_arrow = (TextView) sortBar.findViewById(R.id.shop_category_sort_name_arrow);
				TextView price_text = (TextView) sortBar.findViewById(R.id.price_text);
				TextView price_arrow = (TextView) sortBar.findViewById(R.id.shop_category_sort_price_arrow);
				
				// The price button's highlight and arrow are cleared, so only the name sort shows
				// as active.
				price_text.setTextColor(getResources().getColor(R.color.white));
				price_arrow.setVisibility(View.GONE);
				
				name_arrow.setVisibility(View.VISIBLE);
				name_text.setTextColor(getResources().getColor(R.color.blue));
				// the tag toggles between ascending (0 -> 1) and descending (1 -> 0)
				final Boolean sortAscending;
				if((Integer)v.getTag()==0)
				{
					name_arrow.setText(MikeText.getArrowUp());
					v.setTag(1);
					sortAscending = true;
				}else
				{
					name_arrow.setText(MikeText.getArrowDown());
					v.setTag(0);
					sortAscending = false;
				}
				

		        try {
		        	// while extra categories are hidden, only the shown ones and the show-more row stay
		        	JSONArray cat = categoryDatas == null ? new JSONArray() : categoryDatas.toJSONArray(self.getJsonArrNames(0, isHidingCat ? getSuitableCatSize() : categoryDatas.length()));
		        	if(isHidingCat) cat.put(new JSONObject().put("cat_amount", categoryDatas.length()));
		        	// Every loaded product is sorted, later pages included.
		        	JSONArray prod = productDatas == null ? new JSONArray() : productDatas.toJSONArray(self.getJsonArrNames(0, productDatas.length()));
			        List<JSONObject> list = new ArrayList<JSONObject>();
			        for(int i=0;i<prod.length();i++)
			        	list.add(prod.getJSONObject(i));
			        
			        // Names are compared with String.compareTo, which goes by character codes; a
			        // product without a name logs an error and compares as equal.
			        Collections.sort(list, new Comparator<JSONObject>() {
		                @Override
		                public int compare(JSONObject a, JSONObject b) {
		                	
		                	try {
		                		String nameA=a.getString("name");
		                		String nameB=b.getString("name");
				                if(sortAscending==false)
				                	return nameB.compareTo(nameA);
				                else
				                	return nameA.compareTo(nameB);
                            } catch (Exception e) {
                                    MikeUtils.mikeHandleError(e,"sort category by name (comparison) fail");
                            }
		            		return 0;
		                    
		                }
		            }); 

		            // The sorted products are merged with the categories again and a new adapter
		            // replaces the old one.
		            JSONArray prodA=new JSONArray(list);
		            dataForAdapter = self.combineAndSetRoof(cat,prodA);
		            adapter=new EasyAdapter(getActivity(),dataForAdapter,AdapterMode.shop_category,self);
	                shopCategory.setAdapter(adapter);
	                adapter.notifyDataSetChanged();
					} catch (Exception e) {
						MikeUtils.mikeHandleError(e,"sort category by name fail");
					}
			}
		});
		
		MikeUtils.setClickEffect(price);
		
		price.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MyAnalyticHelper.doTrack("จัดเรียงสินค้าตามราคา", MyAnalyticAction.click, MyAnalyticCategory.product, getActivity().getApplication());
				TextView name_text = (TextView) sortBar.findViewById(R.id.name_text);
				TextView name_arrow = (TextView) sortBar.findViewById(R.id.shop_category_sort_name_arrow);
				TextView price_text = (TextView) sortBar.findViewById(R.id.price_text);
				TextView price_arrow = (TextView) sortBar.findViewById(R.id.shop_category_sort_price_arrow);
				
				// The name button's highlight and arrow are cleared, so only the price sort shows
				// as active.
				name_text.setTextColor(getResources().getColor(R.color.white));
				name_arrow.setVisibility(View.GONE);
				
				price_arrow.setVisibility(View.VISIBLE);
				price_text.setTextColor(getResources().getColor(R.color.blue));
				
				final Boolean sortAscending;
				if((Integer)v.getTag()==0)
				{
					price_arrow.setText(MikeText.getArrowUp());
					v.setTag(1);
					sortAscending = true;
				}else
				{
					price_arrow.setText(MikeText.getArrowDown());
					v.setTag(0);
					sortAscending = false;
				}
				
				try {
		        	// while extra categories are hidden, only the shown ones and the show-more row stay
		        	JSONArray cat = categoryDatas == null ? new JSONArray() : categoryDatas.toJSONArray(self.getJsonArrNames(0, isHidingCat ? getSuitableCatSize() : categoryDatas.length()));
		        	if(isHidingCat) cat.put(new JSONObject().put("cat_amount", categoryDatas.length()));
		        	JSONArray prod = productDatas == null ? new JSONArray() : productDatas.toJSONArray(self.getJsonArrNames(0, productDatas.length()));
				List<JSONObject> list = new ArrayList<JSONObject>();
		        for(int i=0;i<prod.length();i++)
		        	list.add(prod.getJSONObject(i));
		        
		        // Prices 10 and 30 in ascending order: compare(10, 30) finds 30 < 10 false and
		        // returns -1, so 10 comes first; in descending order it finds 30 > 10 and returns
		        // 1, so 30 comes first.
		        Collections.sort(list, new Comparator<JSONObject>() {
		                @Override
		                public int compare(JSONObject a, JSONObject b) {
		                	try {
		                	double valA = readValue(a);
		                	double valB = readValue(b);
		                	// Equal prices give 0 in both directions, which keeps the comparison
		                	// consistent for Collections.sort.
		                	if(valA == valB)
			                	return 0;
			                if(sortAscending==false)
			                {
			                	if(valB > valA)
			                	{
			                		return 1;
			                	}else
			                	{
			                		return -1;
			                	}
			                	
			                }
			                else
			                {
			                	if(valB < valA)
			                	{
			                		return 1;
			                	}else
			                	{
			                		return -1;
			                	}
			                }
		            	} catch (Exception e) {
		            		// A price that cannot be read, such as non-numeric text, logs an error
		            		// and makes the two products compare as equal.
		            		MikeUtils.mikeHandleError(e,"sort category by price (comparison) fail");
		            	}
		            	return 0;
		                }
		                
		                // price may be an array (first entry used), a string or a number
		                public double readValue(JSONObject jObj) throws JSONException
		            	{
		            		// A missing or null price counts as 0; an array uses its first entry,
		            		// and a string such as "120.50" parses to 120.5.
		            		double val = 0;
		            		if(jObj.isNull("price"))
		            		{
		            			val = 0;
		            		}else
		            		{
		            			Object raw = jObj.get("price");
		            			if(raw instanceof JSONArray)
		            			{
		            				JSONArray prices = (JSONArray)raw;
		            				val = Double.valueOf(prices.get(0).toString());
		            			}else if(raw instanceof String)
		            			{
		            				val = Double.valueOf((String)raw);
		            			}else
		            			{
		            				val = jObj.getDouble("price");
		            			}
		            		}
		            		return val;
		            		
		            	}
		            }); 

		            JSONArray prodA=new JSONArray(list);
		            dataForAdapter = self.combineAndSetRoof(cat,prodA);
		            adapter=new EasyAdapter(getActivity(),dataForAdapter,AdapterMode.shop_category,self);
	                shopCategory.setAdapter(adapter);
	                adapter.notifyDataSetChanged();
				} catch (Exception e) {
					MikeUtils.mikeHandleError(e,"shop-category sort price fail");
				}
			}
		});

	}
	
	/**
	 * Decides how many categories to show before the show-more row: counts below
	 * MikeUtils.minCatStart and counts up to MikeUtils.maxCatStart are all shown, and larger
	 * counts are cut to minCatStart. With limits of 4 and 8, 3 categories give 3, 6 give 6 and 10
	 * give 4.
	 */
	private int getSuitableCatSize()
	{
		int catDataSize = categoryDatas == null ? 0 : categoryDatas.length();
		
		if(catDataSize < MikeUtils.minCatStart)
		{
			return catDataSize;
		}else if(catDataSize > MikeUtils.maxCatStart)
		{
			return MikeUtils.minCatStart;
		}else
		{
			return catDataSize;
		}
		
	}
	
	/**
	 * Builds the consecutive indices used as key names; getJsonArrNames(2, 3) gives [2, 3, 4], and
	 * an amount of 0 gives an empty array.
	 */
	public JSONArray getJsonArrNames(int startFrom,int amount)
	{
		JSONArray jArr = new JSONArray();
		int endCount = startFrom + amount;
		for(int i=startFrom;i<endCount;i++)
		{	
			jArr.put(i);
		}
		
		return jArr;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// The options menu is inflated so its search item can be wired to the activity's
		// searchable configuration.
		inflater.inflate(R.menu.options_menu, menu);
        menu.close();
		SearchManager searchManager = (SearchManager)getActivity().getSystemService(Context.SEARCH_SERVICE);
		searchView = (SearchView)menu.findItem(R.id.search).getActionView();
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
		searchView.setQueryHint("ค้นหาสินค้า");
		searchView.setIconifiedByDefault(true);
		
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// With an app URL set and a shop and cookie present, the cart count is reloaded, and the
		// title is set to "Search" in every case the URL is set.
		if(LnwApplication.yourAppURL!=null)
		{
			LnwApplication application=(LnwApplication)getActivity().getApplication();
			if(shopData!=null&&application.lnwCookie!=null)
				CartButtonUtils.reloadCartData(cartButton,MikeUtils.getNewApiURL(shopData),MikeUtils.getCookieWithTime(application));
			getActivity().setTitle("Search");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The same layout built in onCreate is returned each time, so it is first detached from
		// any earlier parent; a view can have only one parent.
		if(layout_2.getParent()!=null)((ViewGroup)layout_2.getParent()).removeView(layout_2);
		return layout_2;
	}
	
	/**
	 * Picks the row type from the keys of the entry: cat_amount gives the show-more button, isRoof
	 * the first product with the count header, product_num a category row, and anything else a
	 * plain product row.
	 */
	@Override
	public View getView(int position, View convertView, Object data, LayoutInflater inflater, ViewGroup parent) throws JSONException {
		
		View r = null;
		ImageView image = null;
		String image_url = null;
		JSONObject jobj = (JSONObject)data;
		if(!jobj.isNull("cat_amount"))
		{
			r = MikeMapView.getCategoryButton(getActivity());
		}else if(!jobj.isNull("isRoof"))
		{
			// first product row: the product count header above the product
			Boolean addNew = false;
			// A recycled view is reused only when it was built as a roof row, because only that
			// kind holds the header wrapper.
			if(convertView == null)
			{
				addNew = true;
			}else{
				
				if(!convertView.getTag().equals("product1"))addNew = true;
			}
			if(addNew)
			{
				r = inflater.inflate(R.layout.product_row2, parent,false);
				LayoutParams params = r.getLayoutParams();
				Point tSize = EasyAdapter.getRowSize(AdapterMode.product, getActivity());
				params.width = tSize.x;
				params.height = tSize.y;
				r.setLayoutParams(params);
				
				LinearLayout layout = new LinearLayout(getActivity());
				layout.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				layout.setOrientation(LinearLayout.VERTICAL);
				
				// The single header view is detached from the roof row that held it before, then
				// added to the new one.
				if(product_num_header.getParent()!=null)((ViewGroup)product_num_header.getParent()).removeView(product_num_header);
				layout.addView(product_num_header);
				
				layout.addView(r);

				
				r = layout;
				r.setTag("product1");
			}else
			{
				r = convertView;
			}
			
			setProductView(r, jobj, inflater,position);
			EasyAdapter.setProductStatus(r, jobj.getString("status"));
			if(!jobj.isNull("has_sub"))EasyAdapter.setProductFrame(r, jobj.getString("has_sub"));
	 		
			
			image = (ImageView)r.findViewById(R.id.list_image);
			
			if(!MikeUtils.checkJsonArrayEmpty(jobj, "images"))
			{
				JSONArray jArr = jobj.getJSONArray("images");
				image_url = jArr.getString(0);
			}
			
		}else if(!jobj.isNull("product_num"))
		{
			
			// Category rows get a 1 dp divider pinned to the bottom, added only when a new row is
			// inflated so recycled rows do not gain a second one.
			if(convertView==null||!convertView.getTag().equals("category"))
			{
				r = inflater.inflate(R.layout.shop_category_item1, parent,false);
				View liner=new View(getActivity());
			    liner.setBackgroundColor(getResources().getColor(R.color.lowGray));
			    ViewGroup vg = (ViewGroup) r;
			    vg.addView(liner);
			    
			    MikeUtils.setSize(liner, LayoutParams.MATCH_PARENT, MikeUtils.convertDip2Pixels(getActivity(), 1));
			    
			    RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) liner.getLayoutParams();
			    params1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			    liner.setLayoutParams(params1);
			    r.setTag("category");
			}else
			{
				r = convertView;
			}
			
			
			MikeUtils.setTextView(r, R.id.shop_category_title, Jsoup.parse(jobj.getString("name")).text());
			MikeUtils.setTextView(r, R.id.shop_category_amount, jobj.getString("product_num"));
			image = (ImageView)r.findViewById(R.id.shop_category_image);
			if(!jobj.isNull("image"))
			{
				image_url = jobj.getString("image");
			}
		}else
		{
			// Plain product rows reuse a recycled view only when it is tagged "product"; its size
			// is reset each time to the adapter's product row size.
			if(convertView == null || convertView.getTag() == null || !convertView.getTag().equals("product"))
			{
				r = inflater.inflate(R.layout.product_row2, parent,false);
			}else
			{
				r = convertView;
			}
			
			r.setTag("product");
			
			setProductView(r, jobj, inflater,position);
			
			image = (ImageView)r.findViewById(R.id.list_image);
			
			if(!MikeUtils.checkJsonArrayEmpty(jobj, "images"))
			{
				JSONArray jArr = jobj.getJSONArray("images");
				image_url = jArr.getString(0);
			}
			
			EasyAdapter.setProductStatus(r, jobj.getString("status"));
			if(!jobj.isNull("has_sub"))EasyAdapter.setProductFrame(r, jobj.getString("has_sub"));
			LayoutParams paramsTemp = r.getLayoutParams();
				Point size = EasyAdapter.getRowSize(AdapterMode.product, getActivity());
				paramsTemp.width = size.x;
				paramsTemp.height = size.y;
				
				r.setLayoutParams(paramsTemp);
		}
		
		// A TextView row needs no image, so it is returned at once.
		if(r instanceof TextView)
		{
			return r;
		}
		
		// Rows without an image URL load the shop's nopicture image instead.
		if(image_url==null)
		{
			image_url = "http://"+shopData.shopDomain+"/images/nopicture.jpg";
		}
		
		if(image!=null)
		{
			MikeUtils.loadImageTo(image_url, image, null);
			
			// The image tag holds the entry's id, which the click handler reads to open a
			// category.
			image.setTag(jobj.getString("id"));
		}
		
		return r;

	}

	/**
	 * Fills a product row: the title, the ProductData2 kept on the title for clicks, and the price
	 * view.
	 */
	private void setProductView(View view,JSONObject jobj,LayoutInflater inflater,int position) throws JSONException
	{
		MikeUtils.setTextView(view, R.id.list_title, jobj.getString("name"));
		try {
			
			// If ProductData2 cannot be built, the exception is only logged and the title keeps
			// its old tag, or none.
			final ProductData2 pt= new ProductData2(jobj,shopData);
			TextView list_title = (TextView) view.findViewById(R.id.list_title);
			list_title.setTag(pt);
		} catch (Exception e) {
			Log.d("lnw","ShopCategoryView : Unsupport Encode ");
			e.printStackTrace();
		}

		
		// The price view is inflated and placed below the title only once per row; a recycled row
		// that already holds a view tagged price_view just gets new prices.
		if(view.findViewWithTag("price_view")==null)
		{
			RelativeLayout rLay = (RelativeLayout) view.findViewById(R.id.product_texts);
			ViewGroup priceView = (ViewGroup) inflater.inflate(R.layout.price_view, rLay,false);

			RelativeLayout.LayoutParams priceViewParam = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			priceViewParam.addRule(RelativeLayout.ALIGN_LEFT, R.id.list_title);
			priceViewParam.addRule(RelativeLayout.BELOW, R.id.list_title);
			priceViewParam.leftMargin = 10;
			priceViewParam.topMargin = 10;
			priceView.setLayoutParams(priceViewParam);
			
			EasyAdapter.setPriceImage(jobj, priceView);
			
			rLay.addView(priceView);
		}else
		{
			if(MikeUtils.mikeDebugBot)Log.d("lnw", "pos "+position+"use old");
			ViewGroup priceView  = (ViewGroup) view.findViewWithTag("price_view");
			EasyAdapter.setPriceImage(jobj, priceView);
		}
		
		TextView content = ((TextView)view.findViewById(R.id.list_title)); 
		// The title is set a second time, now rendered from HTML, which replaces the plain text
		// set at the top.
		content.setText(Html.fromHtml(jobj.getString("name")));
		
	}
	
	/**
	 * Clears the views and data this fragment held, closes any open dialog and shuts down the
	 * worker executor.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		searchView = null;
		shopCategory = null;
		adapter = null;
		shopData = null;
		self = null;
		catID = null;
		sortBar = null;
		productDatas = null;
		categoryDatas = null;
		isSortBarOpened = null;
		product_num_header = null;
		footView = null;
		if(pd!=null)
		{
			MikeUtils.dismissProgressDialog(pd);
		}
		pd = null;
		cartButton = null;
		
		pageTitle = null;

		dataForAdapter = null;
		
		worker.shutdownNow();
		
		layout_2 = null;
		
	}
	
	@Override
	public void onResume() {
		// The search box is emptied, collapsed and unfocused each time the fragment comes back
		// into view.
		if(searchView!=null)
		{
			searchView.setQuery("", false);
			searchView.setIconified(true);
			searchView.clearFocus();
		}
		
		// The title is applied again because other screens may have changed it.
		if(pageTitle!=null)
		{
			getActivity().setTitle(Html.fromHtml(pageTitle));
		}
		super.onResume();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// After returning from another screen, the cart count shows "..." until the reloaded cart
		// data arrives.
		LnwApplication application=(LnwApplication)getActivity().getApplication();
		if(application!=null&&cartButton!=null&&shopData!=null)
		{	
			MikeUtils.setTextView(cartButton, R.id.cart_button_amount, "...");
			CartButtonUtils.reloadCartData(cartButton,MikeUtils.getNewApiURL(shopData),MikeUtils.getCookieWithTime(application));
		}
	}
	
	/**
	 * A single-thread scheduled executor owned by this fragment; onDestroy shuts it down.
	 */
	private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();

	
	/**
	 * True while some categories are hidden behind the show-more row; combineAndSetRoof and both
	 * sort handlers read it to lay out the rows.
	 */
	boolean isHidingCat = false;

}
