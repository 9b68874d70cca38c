/*
 * Shows one shop product in a list whose header holds the image pager, name, next/prev arrows and
 * sub-product rows, and whose footer is a three-page pager. onCreate works out the shop, either
 * from the intent's product data, the current shop, or by fetching shop info over http and https,
 * and then doMainLoad fetches the product JSON and fills header, cart button, menus and footer. A
 * three-tab selector bar moves between the header bottom and the top of the outer frame as
 * onScroll reports the header's position; switchSelector and updateSelectorPosition do the moving.
 * The fields selectorPos, selectorStartY and changePageFromClick link tab taps, footer page
 * changes and list scrolling. A cart add started while logged out is kept in continueAddProductID
 * and finished in onActivityResult after login.
 */
package lnw.lnwshoplib;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.ViewPager.OnPageChangeListener;

import java.lang.ref.WeakReference;

import lnw.lnwshop.datatype.ShopData;
import lnw.lnwshoplib.datatype.ProductData2;
import lnw.lnwshoplib.datatype.ZeroType;
import lnw.lnwshoplib.interfaces.BasicCall;
import lnw.lnwshoplib.interfaces.MikeHTTPInterface;

import mike.customview.HeightWrappingViewPager;
import mike.customview.MyRelativeLayout;
import mike.utils.CartButtonUtils;
import mike.utils.EasyAdapter;
import mike.utils.MikeHub;
import mike.utils.MikeUtils;
import mike.utils.MyAnalyticAction;
import mike.utils.MyAnalyticCategory;
import mike.utils.MyAnalyticHelper;
import mike.utils.ProductFooterAdapter;
import mike.utils.ProductFooterFragment;
import mike.utils.ProductImageAdapter;
import mike.utils.ProductListView;
import mike.utils.SaveSerialToFile;
import mike.utils.mikeHTTP;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnScrollListener so that list scrolling decides where the tab selector sits and
 * whether to re-align the footer after a fling.
 */
public class ProductView extends LnwFragmentActivity implements OnScrollListener
{

	/**
	 * Weak handle used by the asynchronous HTTP callbacks; onDestroy clears it and sets it to
	 * null, and the callbacks return early when it is null.
	 */
	WeakReference<ProductView> self;
	MyRelativeLayout pHeader;
	LinearLayout pSelector;
	ProductListView pList;
	HeightWrappingViewPager footerViews;
	
	LnwApplication lnwapp;
	
	/**
	 * Index of the pending tab (0 to 2, matching the tab tags), or -1 when none is pending;
	 * onClickSelector resets it to -1 when it finishes.
	 */
	int selectorPos = -1;
	/**
	 * Raw Y of the tab press, -1 when idle, or -2 after onClickSelector(true) so that
	 * onScrollStateChanged re-aligns the footer once a fling ends.
	 */
	int selectorStartY = -1;
	
	int[] footerPageSize = new int[3];
	/**
	 * Set just before a tap changes the footer page, so the pager's onPageSelected skips one run
	 * of onClickSelector that has already been done.
	 */
	Boolean changePageFromClick = false;
	
	ViewPager mainImages;
	FragmentPagerAdapter pImageAdapter;
	ProductFooterAdapter footerAdapter;
	
	Point screenSize;
	
	ProductData2 productData;
	
	/**
	 * Created by doMainLoad and never set back to null after dismissal, so once non-null it also
	 * makes any later shopinfo response skip loading the product again.
	 */
	ProgressDialog pd;
	
	private Menu optionsMenu;
	
	/**
	 * Image page last selected by the user; compared with the page returned from the full-screen
	 * image view.
	 */
	int currentImage = 0;
	
	View cartButton = null;
	
	/**
	 * Product id waiting for login before it can go into the cart; onActivityResult uses it on a
	 * successful login and then always clears it.
	 */
	String continueAddProductID = null;
	
	/**
	 * True while a posted move of the selector between parents is pending, so repeated onScroll
	 * calls post no second move.
	 */
	boolean isSwitching = false;
	
	/**
	 * True only while the list reports SCROLL_STATE_FLING; read when the list becomes idle.
	 */
	boolean isFlinging = false;
	
	/**
	 * Whole JSON reply of the last successful product load, including the next, prev and cart
	 * parts as well as the product.
	 */
	JSONObject allProductData;
	
	
	public JSONObject getAllProductData() {
		return allProductData;
	}

	public void setAllProductData(JSONObject allProductData) {
		this.allProductData = allProductData;
	}



	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Preset so that the caller gets RESULT_OK however this screen finishes, including a back
		// press.
		setResult(RESULT_OK);
		
		lnwapp = (LnwApplication) getApplication();
		// Each instance joins the application's shopProductStack once; onDestroy removes it again.
		if(!lnwapp.shopProductStack.contains(this))
		{
			lnwapp.shopProductStack.add(this);	
		}
		
		screenSize = MikeUtils.getDisplaySize(this);
		
		setContentView(R.layout.product_main_view);
		
		pList = (ProductListView) findViewById(R.id.product_list);
		pSelector = (LinearLayout) findViewById(R.id.product_selector);
		
		// The header is a non-selectable list header and the footer pager a selectable footer, so
		// the list has exactly two rows: header at 0 and footer at 1.
		pHeader = (MyRelativeLayout) getLayoutInflater().inflate(R.layout.product_header, null);
		pList.addHeaderView(pHeader, null, false);
		
		footerViews = (HeightWrappingViewPager) getLayoutInflater().inflate(R.layout.product_pager, null);
		pList.addFooterView(footerViews, null, true);
		
		// The selector starts in the content layout rather than in the header, so this posts a
		// move into the header.
		switchSelector(true);
		
		pHeader.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The list sees each header touch first, so a vertical drag that starts on the
				// image pager still scrolls the list.
				pList.onTouchEvent(event);
				
				return v.onTouchEvent(event);
			}
		});
		
		// When the header changes size, for example after sub-product rows are added, the selector
		// is pinned to the new header bottom.
		pHeader.setOnSizeChanged(new BasicCall() {
			
			@Override
			public void CallBack() {
					updateSelectorPosition();
			}
		});
		
		
		
		footerViews.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				boolean res = v.onTouchEvent(event);
				
				// While a tab press is pending the footer reports the event as not consumed, even
				// if its own handler took it.
				if(selectorPos == -1)
					return res;
				else
					return false;
				
			}
		});
		
		pList.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				// A release that checkClickSelector treats as a tab tap is consumed here and never
				// reaches the list's own scrolling.
				if(checkClickSelector(event))
					return true;
				else
					return v.onTouchEvent(event);
			}
		});
		
		
		self = new WeakReference<ProductView>(this);
		
		// The product comes from the intent resource keyed by the ProductData2 class string; it
		// stays null when none was passed.
		if(productData==null)
			productData = (ProductData2) MikeUtils.getNewResource(getIntent(), ProductData2.class.toString());
			
		String shopDomain = null;
		String shopID = null;
		if(productData==null)
		{
			// With no product data only the current shop's API URL and id are known; no product is
			// loaded later, as the check below requires productData.
			shopDomain = MikeUtils.getNewApiURL(lnwapp.currentShop);
			shopID = lnwapp.currentShop==null ? null : lnwapp.currentShop.shopID;
		}
		else
		{
			
			shopID = productData.shopData.shopID;
			
			// Fallback order for a missing shop id: the current shop first, then the shop of the
			// app itself.
			if(shopID==null)
			{
				if(lnwapp.currentShop!=null)
				{
					shopID = lnwapp.currentShop.shopID;
				}
				else if(lnwapp.yourAppShopData!=null)
				{
					shopID = lnwapp.yourAppShopData.shopID;
				}
			}
			
			// Still no shop id, so the shop info is fetched first. With no current shop both the
			// http and https forms of the product's domain are queried at the same time; otherwise
			// only the current shop's API URL is queried.
			if(shopID==null)
			{
				
				String shopURL = null;
				// Stays empty when only one request is sent; otherwise holds the https URL for the
				// second request.
				String shopURL1 = "";
				
				
				
				if(lnwapp.currentShop==null)
				{
					shopURL = "http://"+productData.shopData.shopDomain;
					shopURL1 = "https://"+productData.shopData.shopDomain;
				}
				else
				{
					shopURL = MikeUtils.getNewApiURL(lnwapp.currentShop);
				}
				
				

				MikeHTTPInterface mi = new MikeHTTPInterface() {

					@Override
					public void onResponse(String responseString) {

						super.onResponse(responseString);
						if (self == null)
						{
							return;
						}

						// the http and the https request may both answer; the first one loads the product
						if(pd != null)
						{
							return;
						}

						if(!MikeUtils.checkIsJson(responseString))
						{
							return;
						}

						try
						{
							JSONObject shopInfoObject = new JSONObject(responseString);
							
							// The shop info reply must carry error as the string "0"; any other
							// value drops the reply.
							if(!shopInfoObject.getString("error").equals("0"))
								return;
							
							// shopDomain stays null on this path, so the product is loaded only
							// from here, using the API URL of the shop just fetched.
							productData.shopData = new ShopData(shopInfoObject);
							
							String productDomain = MikeUtils.getNewApiURL(productData.shopData);
							
							doMainLoad(productDomain, productData.productId);
							
						} 
						catch (Exception ex)
						{
							Log.e("Exception", "Error: " + ex.toString());
						}

					}
				};
				
				String productURL1 = shopURL+"/json/shopinfo?";
				// The cookie query is added to the first URL only when it is the sole request;
				// with two requests the http URL goes without it and only the https URL carries
				// it.
				if(shopURL1.equals(""))
				{
					productURL1 += MikeUtils.getCookieWithTime((LnwApplication)getApplication());
				}
				
				mikeHTTP mh = new mikeHTTP(mi);
				mh.execute(new String[] { productURL1 });
				
				if(!shopURL1.equals(""))
				{
					productURL1 = shopURL1+"/json/shopinfo?"+MikeUtils.getCookieWithTime((LnwApplication)getApplication());
					
					mh = new mikeHTTP(mi);
					mh.execute(new String[] { productURL1 });
				}
				
			}
			else
			{
				shopDomain = MikeUtils.getNewApiURL(productData.shopData);
			}
		}
		
		// Gets the shop id resolved so far, which is still null while the shopinfo lookup is
		// pending.
		baseAct.registerKill(shopID);
		
		// without a product from the intent there is no id to load
		if(shopDomain!=null && productData!=null)
			doMainLoad(shopDomain, productData.productId);
		
		// prepare layout ******************************************************************
		
		if(pHeader!=null)
		{
			mainImages = (ViewPager) pHeader.findViewById(R.id.product_main_images);
			// 5 dp in pixels; at density 2.0 this gives a 10 px gap between image pages.
			int pix = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
			mainImages.setPageMargin(pix);
			
			// Makes the image pager square at the screen width, so a 1080 px wide screen gives a
			// 1080 by 1080 pager.
			LayoutParams lay = (LayoutParams) mainImages.getLayoutParams();
			lay.width = screenSize.x;
			lay.height = lay.width;
			mainImages.setLayoutParams(lay);
			
			mainImages.setOnPageChangeListener(new OnPageChangeListener() {
				
				@Override
				public void onPageSelected(int position) {

					// Kept so onActivityResult can tell whether the full-screen view returned a
					// different page.
					currentImage = position;
					changeDotUI(position);
				}
				
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}
				
				@Override
				public void onPageScrollStateChanged(int state) {
				}
			});
		
		}
		

	
		// The selector stays translucent until updateSelectorPosition first places it at the
		// header bottom and makes it opaque.
		pSelector.setAlpha(0.3f);
		
		setSelectorHeight();
		
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		footerViews.setLayoutParams(params);
		
		// With header and footer added, ListView wraps even a null adapter, so the list shows only
		// those two rows; this is why later scrolls target position 1, the footer.
		pList.setAdapter(null);
	
		pList.setOnScrollListener(this);
		
		//****************************************************************************************************************************
		
		View tab1 = pSelector.findViewById(R.id.imageButton1);
		View tab2 = pSelector.findViewById(R.id.imageButton2);
		View tab3 = pSelector.findViewById(R.id.imageButton3);
		
		// Tags 0, 1 and 2 are the footer page indexes each tab stands for; the click and touch
		// listeners read them back.
		tab1.setTag(0);
		tab2.setTag(1);
		tab3.setTag(2);
		
		// When the app has a bar colour, tabs take it as background and its text colour is used
		// for tab labels and underlines.
		if(LnwApplication.yourAppBarColor!=null)
		{
			tab1.setBackgroundColor(LnwApplication.yourAppBarColor.barColor);
			tab2.setBackgroundColor(LnwApplication.yourAppBarColor.barColor);
			tab3.setBackgroundColor(LnwApplication.yourAppBarColor.barColor);
			
			View line1 = pSelector.findViewById(R.id.line1);
			View line2 = pSelector.findViewById(R.id.line2);
			View line3 = pSelector.findViewById(R.id.line3);
			
			((TextView)tab1.findViewById(R.id.text_tab1)).setTextColor(LnwApplication.yourAppBarColor.textBarColor);
			((TextView)tab2.findViewById(R.id.text_tab2)).setTextColor(LnwApplication.yourAppBarColor.textBarColor);
			((TextView)tab3.findViewById(R.id.text_tab3)).setTextColor(LnwApplication.yourAppBarColor.textBarColor);
			
			line1.setBackgroundColor(LnwApplication.yourAppBarColor.textBarColor);
			line2.setBackgroundColor(LnwApplication.yourAppBarColor.textBarColor);
			line3.setBackgroundColor(LnwApplication.yourAppBarColor.textBarColor);
		}
		

		OnTouchListener tabSwipeListener = new OnTouchListener() {
			
			float prevY = 0;
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				boolean res = v.onTouchEvent(event);
				

				
				if(event.getAction()==MotionEvent.ACTION_DOWN)
				{
					selectorStartY = (int) event.getRawY();
					selectorPos = (Integer) v.getTag();
					prevY = event.getRawY();
					pList.dispatchTouchEvent(event);
					return true;
				}
				else if(event.getAction() == MotionEvent.ACTION_MOVE)
				{
					return false;
				}
				else if(event.getAction()==MotionEvent.ACTION_CANCEL || event.getAction()==MotionEvent.ACTION_UP)
				{
					checkClickSelector(event);
					
					return true;
				}
				
				return res;
				
			}
		};
		
		OnClickListener selectorClickListener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// A click sets the pending tab from its tag and runs onClickSelector with a list
				// scroll.
				int pos = (Integer) v.getTag();
				selectorPos = pos;
				onClickSelector(true);
				
				
			}
		};
		
		tab1.setOnClickListener(selectorClickListener);
		tab2.setOnClickListener(selectorClickListener);
		tab3.setOnClickListener(selectorClickListener);
		
		footerViews.setOnPageChangeListener(new OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {

				// Stores the page on the list one-based, so page 0 is written as 1.
				pList.currentPage = position+1;
				
				// A page change started by a tab tap already ran onClickSelector, so only the flag
				// is cleared; a swipe instead updates tabs and analytics without the scroll after
				// a fling.
				if(changePageFromClick)
				{
					changePageFromClick=false;
					return;
				}
				
				selectorPos = position;
				onClickSelector(false);
				
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		
		
		
	}
	
	

	/**
	 * Removes the rows doMainLoad added for the current product: one per sub-product plus the
	 * title, each time the child just before the last, which stays as the fixed tail. Three
	 * sub-products give four removals. The count comes from the product still shown, so this must
	 * run before productData is replaced. The selector is then reset to tab 0.
	 */
	private void clearDataBeforeRefresh()
	{
		LinearLayout subProductLayout = (LinearLayout) pHeader.findViewById(R.id.product_header_sub);
		
		if(productData.product_subproducts != null && productData.product_subproducts.length() > 0)
		{
			for(int i=0;i<productData.product_subproducts.length()+1;i++)
			{
				subProductLayout.removeViewAt(subProductLayout.getChildCount()-2);
			}
		}
		changeSelectorUI(0);
		selectorPos = 0;
	}
	
	/**
	 * Acts only while the selector is inside the header. It sets the selector Y to header height
	 * minus selector height, so a 1500 px header with a 120 px selector puts it at 1380, and makes
	 * it opaque.
	 */
	private void updateSelectorPosition()
	{
		if(pSelector == null || pHeader == null)
			return;
		if(pSelector.getParent() != pHeader)
			return;
		
		Log.d("lnw", pHeader.getHeight()+":"+pSelector.getHeight()+":"+pSelector.getY());
		if(pSelector.getY() != pHeader.getHeight() - pSelector.getHeight())
		{
			Log.d("lnw", "move selector to "+(pHeader.getHeight() - pSelector.getHeight()));
			pSelector.setY(pHeader.getHeight() - pSelector.getHeight());
			pSelector.setAlpha(1);
		}
		
	}
	
	/**
	 * Requests shopDomain + "/json/product/" + id with the time cookie query and shows a progress
	 * dialog until the reply is handled. It is called again by the next/prev arrows for another
	 * product.
	 */
	private void doMainLoad(String shopDomain, String productID)
	{
		
		String productURL = shopDomain+"/json/product/"+productID+"?"+MikeUtils.getCookieWithTime(lnwapp);
		pd = MikeUtils.getProgressDialog(ProductView.this, "loading product...");
		MikeHTTPInterface mi = new MikeHTTPInterface() {
			
			@Override
			public void onResponse(String responseString) {
				
				if(self == null) 
					return;
				
				// Holds the reference in a local so the checks and calls below use the same
				// object.
				WeakReference<ProductView> pv = self;
				if(pv.get() == null) 
					return;
				
				try
				{
					JSONObject jsonObject = new JSONObject(responseString);
					// Here error is read as an int; any non-zero value shows the no-product view
					// instead.
					if(jsonObject.getInt("error")==0)
					{
						
						allProductData = jsonObject;
						
						JSONObject product = jsonObject.getJSONObject("product");
						
						if(product==null)
						{
							MikeUtils.mikeHandleError(null, "read product fail : product null");
							return;
						}
							
						
						// Rebuilds the product from the reply but keeps the shop data that was
						// already resolved.
						productData = new ProductData2(product, productData.shopData);
						
						// Without a shop id the shop info is fetched first, so the shop reference
						// and product are saved with an id; otherwise both are saved at once.
						if(productData.shopData.shopID==null || productData.shopData.shopID.equals(""))
						{
							// request shop info to cache the shop
							
							String shopURL = MikeUtils.getNewApiURL(productData.shopData)+"/json/shopinfo?"+MikeUtils.getCookieWithTime((LnwApplication)getApplication());
						
							Log.e("debug", "shopInfoURL = "+shopURL);
							
							MikeHTTPInterface mi = new MikeHTTPInterface() {
								
								@Override
								public void onResponse(String responseString) {
									
									if(self == null) 
										return;
									
									if(!MikeUtils.checkIsJson(responseString))
									{
										return;
									}
									
									try 
									{
									
										JSONObject shopInfoObject = new JSONObject(responseString);
										
										if(!shopInfoObject.getString("error").equals("0"))
											return;
										
										productData.shopData = new ShopData(shopInfoObject);
										
										productData.shopData.saveReferenceShop();
										
										productData.shopId = productData.shopData.shopID;
										productData.saveProduct();
									}
									catch(JSONException ex) 
									{
										Log.e("JSONException", "Error: " + ex.toString());
										MikeUtils.mikeHandleError(ex);
									}
									catch(Exception ex) 
									{
										Log.e("Exception", "Error: " + ex.toString()); 
									}
								}
							}; 
							
							mikeHTTP mh = new mikeHTTP(mi, (LnwApplication)getApplication());
							
							mh.execute(new String[]{shopURL});
							
						}
						else
						{
							productData.shopData.saveReferenceShop();
							productData.shopId = productData.shopData.shopID;
							productData.saveProduct();
						}
							
						
						pv.get().setTitle(product.getString("name"));
						
						MikeUtils.setTextView(pv.get(), R.id.product_name, product.getString("name"));
						
						// Re-pins the selector 100 ms later, after the new name has had time to
						// change the header height.
						Handler handler = new Handler(getMainLooper());
						handler.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								updateSelectorPosition();
							}
						}, 100);
						
						// Only takes effect when the options menu has already been created.
						adjustMenues(product);
						
						// set next and prev buttons
						OnClickListener clickListener = new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								
								if(v.getId()==R.id.product_next)
								{
									MyAnalyticHelper.doTrack("กดดูสินค้าอันถัดไป", MyAnalyticAction.click, MyAnalyticCategory.product, getApplication());
								}
								else if(v.getId()==R.id.product_prev)
								{
									MyAnalyticHelper.doTrack("กดดูสินค้าอันก่อนหน้า", MyAnalyticAction.click, MyAnalyticCategory.product, getApplication());
								}
								
								
								// The arrow's tag holds the next or previous product id; without a
								// tag the click does nothing.
								if(v.getTag()==null)
								{
									return;
								}
								else
								{
									// Refresh Product
									clearDataBeforeRefresh();
									
									// The new product holds only its id until the load fills it
									// in.
									productData = new ProductData2(v.getTag().toString(), productData.shopData);
									
									doMainLoad(MikeUtils.getNewApiURL(productData.shopData), v.getTag().toString());
								}
								
							}
						};
						
						LinearLayout subProduct = (LinearLayout) pHeader.findViewById(R.id.product_header_sub);
						
						// An arrow is shown only when the reply has a non-null id for it;
						// INVISIBLE keeps its space so the layout does not shift.
						if(!jsonObject.isNull("next"))
						{
							String nextTag = jsonObject.getString("next");
							ImageView selectedButton = (ImageView) subProduct.findViewById(R.id.product_next);
							selectedButton.setVisibility(View.VISIBLE);
							selectedButton.setTag(nextTag);
							selectedButton.setOnClickListener(clickListener);
						}
						else
						{
							ImageView selectedButton = (ImageView) subProduct.findViewById(R.id.product_next);
							selectedButton.setVisibility(View.INVISIBLE);
						}
						
						if(!jsonObject.isNull("prev"))
						{
							String prevTag = jsonObject.getString("prev");
							ImageView selectedButton = (ImageView) subProduct.findViewById(R.id.product_prev);
							selectedButton.setVisibility(View.VISIBLE);
							selectedButton.setTag(prevTag);
							selectedButton.setOnClickListener(clickListener);
						}
						else
						{
							ImageView selectedButton = (ImageView) subProduct.findViewById(R.id.product_prev);
							selectedButton.setVisibility(View.INVISIBLE);
						}
						
						if(!product.isNull("subproducts"))
						{
							JSONArray subProductsData = product.getJSONArray("subproducts");
							
							//use for auto change price by sub price
							if(subProductsData.length()>0)
							{
								ImageView grandient = new ImageView(pHeader.getContext());
								grandient.setImageResource(R.drawable.article_gradient);
								
								TextView title = new TextView(pHeader.getContext());
								subProduct.addView(title, subProduct.getChildCount()-1);
								title.setTextAppearance(pHeader.getContext(),
										android.R.style.TextAppearance_DeviceDefault_Large);
								title.setGravity(Gravity.CENTER);
								title.setText("เลือกแบบสินค้าที่ต้องการ");
								title.setTextColor(getResources().getColor(R.color.medHighGray));
								if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.M)
									title.setTextAppearance(android.R.style.TextAppearance_Medium);
								else
									title.setTextAppearance(title.getContext(), android.R.style.TextAppearance_Medium);
								title.setTextColor(0xFF434343);

								int margin = MikeUtils.convertDip2Pixels(title.getContext(), 16);
								
								MikeUtils.setMargin(title, new int[]{0,margin*24/16,0,margin});
								
								// Tracks the lowest and highest sub-product price, with a missing
								// price counted as 0. Prices "100", "150" and one missing give low
								// 0 and high 150.
								float Lowprice = Integer.MAX_VALUE, Highprice = -1;
								float tmpP;
								
								for(int i=0;i<subProductsData.length();i++)
								{
									JSONObject subProductData = subProductsData.getJSONObject(i);
									if(!subProductData.isNull("price"))
									{
										// A price that does not parse as a number throws and ends
										// the whole load in the outer catch, which dismisses the
										// dialog.
										tmpP = Float.valueOf(subProductData.getString("price"));
										if(tmpP>Highprice)
											Highprice = tmpP;
										
										if(tmpP<Lowprice)
											Lowprice = tmpP;
									}
									else
									{
										tmpP = 0.0f;
										if(tmpP>Highprice)
											Highprice = tmpP;
										
										if(tmpP<Lowprice)
											Lowprice = tmpP;
									}
									
									View subProductView = pv.get().getLayoutInflater().inflate(R.layout.product_sub_row, null);
									final ImageView subProductImage = (ImageView) subProductView.findViewById(R.id.product_sub_image);
									
									// Squares each sub-product image once it has a width; the
									// listener removes itself after its first call even when the
									// width was still 0.
									subProductImage.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
										
										@Override
										public void onGlobalLayout() {
											
											if(subProductImage.getWidth()>0)
											{
												MikeUtils.setSize(subProductImage, 0, subProductImage.getWidth());
											}
											
											MikeUtils.removeOnGlobalLayoutListener(subProductImage, this);
											
										}
									});
									
									if(!subProductData.isNull("images"))
									{
										JSONArray imageList = subProductData.getJSONArray("images");
										
										String url = null;
										if(imageList.length()>0)
											url = imageList.getString(0);
										
										if(url!=null)
											MikeUtils.loadImageTo(url, subProductImage, null);
									}
									
									MikeUtils.setTextView(subProductView, R.id.product_sub_title, subProductData.getString("name"));
									
									LinearLayout textBlock = (LinearLayout) subProductView.findViewById(R.id.product_sub_texts);
									
									// Reuses a view tagged "price_view" if the row layout has one,
									// otherwise adds a fresh price view to the text block.
									ViewGroup priceView = (ViewGroup) subProductView.findViewWithTag("price_view");
									if(priceView == null)
									{
										priceView = MikeUtils.getPriceView(pv.get().getLayoutInflater());
										
										textBlock.addView(priceView);
									}
									else
									{
										Log.d("lnw", "priceView"+priceView.toString());
									}
									
									// The row index becomes the "position" extra, so
									// ProductSubView opens at the tapped sub-product of the same
									// productData.
									subProductView.setTag(i);
									MikeUtils.setClickEffect(subProductView);
									subProductView.setOnClickListener(new OnClickListener() {
										
										@Override
										public void onClick(View v) {
											
											int position = (Integer) v.getTag();
											
											Intent intent = new Intent(pv.get().getApplicationContext(), ProductSubView.class);

											MikeUtils.setNewResource(ProductData2.class.toString(), productData, intent);
											
											intent.putExtra("position", position);
											
											pv.get().startActivityForResult(intent, LnwApplication.requestCodeProductSubView);
											
										}
									});
									
									
									EasyAdapter.setPriceImage(subProductData, priceView);

									
									MikeUtils.setMargin(priceView, new int[]{0,5,0,5});

									
									View detailButton = subProductView.findViewById(R.id.product_sub_cart_frame);
									
									MikeUtils.setClickEffect(detailButton);
									// The cart frame's tag holds the sub-product id. When logged
									// in the item is added and the cart shop is saved to file;
									// otherwise the id waits in continueAddProductID while the
									// login page opens.
									detailButton.setOnClickListener(new OnClickListener() {
										
										@Override
										public void onClick(View v) {
											
											MyAnalyticHelper.doTrack("เพิ่มสินค้าย่อยลงตะกร้า", MyAnalyticAction.click, MyAnalyticCategory.product, getApplication());
											
											if(lnwapp.loginStatus)
											{
												CartButtonUtils.addProductToCart(cartButton, v.getTag().toString(), MikeUtils.getNewApiURL(productData.shopData), MikeUtils.getCookieWithTime(lnwapp), new BasicCall() {
													
													@Override
													public void CallBack() {

														new SaveSerialToFile(cartButton.getContext().getApplicationContext(), SaveSerialToFile.SerialMode.CartShop, lnwapp.userData.user_id, null).execute(productData.shopData);
														
													}
												});
											}
											else
											{
												continueAddProductID = v.getTag().toString();
												MikeHub.openLoginPage(self.get());
											}
										}
									});
									
									detailButton.setTag(subProductData.getString("id"));
									
									subProduct.addView(subProductView, subProduct.getChildCount()-1);
									
									// The first margin is always overwritten just below. With
									// margin 32 px the sides are 16 and the top 8, and the bottom
									// is 32 on the last row and 8 on the others.
									MikeUtils.setMargin(subProductView, new int[]{margin/2,margin/8,margin/2,margin/8});
									if(i==subProductsData.length()-1)
										MikeUtils.setMargin(subProductView, new int[]{margin/2,margin/4,margin/2,margin});
									else
										MikeUtils.setMargin(subProductView, new int[]{margin/2,margin/4,margin/2,margin/4});
								}
								
								// if not set price yet
								if(productData.productPrice==null)
								{
									// Equal bounds give a single price; otherwise a range, which
									// float concatenation turns into strings such as "0.0" and
									// "150.0".
									if(Lowprice == Highprice)
									{
										productData.productPrice = new String[]{Highprice+""};
									}
									else
									{
										productData.productPrice = new String[]{Lowprice+"",Highprice+""};
									}
								}
								
							}
						}
						
						// The reply must carry a cart object; without one getJSONObject throws and
						// the load ends in the catch.
						JSONObject cartInfo = jsonObject.getJSONObject("cart");
						
						ViewGroup frame = (ViewGroup) self.get().findViewById(R.id.my_product_view);
						
						// The cart button is created once per activity and reused by later loads,
						// but its click handler is set again for the new shop.
						if(cartButton == null)
							cartButton = CartButtonUtils.getCartButton(self.get().getLayoutInflater(), cartInfo, frame, screenSize, MikeUtils.getActionBarHeight(self.get()));
						cartButton.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								
								BasicCall callback = new BasicCall() {
									
									@Override
									public void CallBack() {
										
										MikeHub.openCartBasket(self.get(), productData.shopData);
										
									}
								};
								
								try
								{
									CartButtonUtils.cartClicked(self.get(), lnwapp, v, callback, MikeUtils.getNewApiURL(productData.shopData));
								}
								catch(Exception ex)
								{
									MikeUtils.mikeHandleError(ex, "cart button shop : read cart data error");
								}
								
							}
						});
						
						if(!product.isNull("images"))
						{
							JSONArray data = product.getJSONArray("images");
							
							String[] urlset;
							// An empty image list is replaced by a single nopicture URL on the
							// shop domain, so the pager and dots always have at least one page.
							if(data.length()>0)
							{
								int itemLength = data.length();
								urlset = new String[itemLength];
								for(int i = 0; i < itemLength; i++)
								{
									urlset[i] =  data.getString(i);
								}
							}
							else
							{
								urlset = new String[]{"http://"+productData.shopData.shopDomain+"/images/nopicture.jpg"};
								
							}
												
							pImageAdapter = new ProductImageAdapter(getSupportFragmentManager(), urlset);
							
							if(mainImages==null)
								mainImages = (ViewPager) pHeader.findViewById(R.id.product_main_images);
							
							mainImages.setAdapter(pImageAdapter);
							mainImages.setCurrentItem(0);
							
							LinearLayout dotImages = (LinearLayout) pHeader.findViewById(R.id.product_dots);
							
							// Dots are rebuilt for each load, and the first is black because the
							// pager is reset to page 0.
							dotImages.removeAllViews();
							
							for(int i=0;i<urlset.length;i++)
							{
								ImageView dotImage = new ImageView(dotImages.getContext());
								if(i==0)
									dotImage.setImageResource(R.drawable.product_dot_black);
								else
									dotImage.setImageResource(R.drawable.product_dot_gray);
								
								// The dot side is a fixed share of the screen height, rounded up:
								// 1280 px gives 14 px dots with 7 px on each side.
								double x = screenSize.y*0.0109375;
								int s = (int) Math.ceil(x);
								
								LinearLayout.LayoutParams layParam = new LinearLayout.LayoutParams(s, s);
								layParam.setMargins(s/2, 0, s/2, 0);
								dotImage.setLayoutParams(layParam);
								
								dotImages.addView(dotImage);
								dotImage.setTag(i);
								dotImage.setOnClickListener(new OnClickListener() {
									
									@Override
									public void onClick(View v) {

										int index = (Integer) v.getTag();
										
										self.get().changeDotUI(index);
										mainImages.setCurrentItem(index);
										
									}
								});
							}
							
							// The footer pages get the full reply, not only the product part.
							footerAdapter = new ProductFooterAdapter(getSupportFragmentManager(), jsonObject, productData.shopData);
							
		
							// prepare pager
							footerViews.setAdapter(footerAdapter);
							footerViews.setCurrentItem(0);
	
							// Sets the footer height from its first page, found under the
							// FragmentPagerAdapter tag "android:switcher:<pager id>:0". The height
							// is at least screen height minus selector and status bar, so the list
							// can still scroll the footer up under the pinned selector. With 1920,
							// 120 and 72 px the least is 1728. The listener is removed only after
							// that page's view exists, so it keeps trying on later layouts.
							footerViews.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
								
								@Override
								public void onGlobalLayout() {
		
									if(pList==null)
										return;
									
									pList.invalidate();
									
									ProductOverviewView page1 = (ProductOverviewView) getSupportFragmentManager().findFragmentByTag("android:switcher:"+footerViews.getId()+":"+0);
									if(page1!=null)
									{
										if(page1.getView() != null)
										{
											int pageHeight = 0;
											if(page1.getView().getHeight() == 0)
												pageHeight = page1.getHeight();
											else
												pageHeight = page1.getView().getHeight();
											
											int statusHeight = MikeUtils.getStatusBarHeight(self.get());
											if(pageHeight < (screenSize.y-pSelector.getHeight()-statusHeight))
												pageHeight = screenSize.y - pSelector.getHeight() - statusHeight;
											
											MikeUtils.setSize(footerViews, MikeUtils.defaultValue, pageHeight);
											
											MikeUtils.removeOnGlobalLayoutListener(footerViews, this);
										}
									}
									
								}
							});
						}
						
						// Re-pins the selector after the layout pass that follows all the views
						// added above.
						pHeader.post(new Runnable() {
							
							@Override
							public void run() {
								updateSelectorPosition();
							}
						});
						
						Log.d("lnw", "save product to history");
					}
					else
					{
						// A non-zero error adds the no-product view on top of the list's parent.
						ViewGroup parent = (ViewGroup) pList.getParent();
						View zeroView = MikeUtils.getZero(ZeroType.no_product_des, self.get());
						parent.addView(zeroView);
					}
					
					// The dialog is dismissed on both success and error replies; on success pd
					// always exists, as doMainLoad set it before sending.
					if(pd==null)
						return;
					pd.dismiss();
				}
				catch(Exception ex)
				{
					Log.d("mike","product parse json error");
					MikeUtils.mikeHandleError(ex);
					if(pd!=null)
						pd.dismiss();
				}
			}

		};
		
		
		mikeHTTP mh = new mikeHTTP(mi, (LnwApplication)getApplication());
		mh.execute(new String[]{productURL});
	}
	
	
	
	/**
	 * Moves the selector into the header bottom (isTop) or to the top of the outer frame. The move
	 * is posted rather than done at once because onScroll calls this during scrolling, and
	 * isSwitching blocks a second post until it runs. The parent is read when the call is made.
	 */
	private void switchSelector(boolean isTop)
	{
		if(isSwitching)
			return;
		
		if(isTop)
		{
			ViewGroup selectorParent = (ViewGroup) pSelector.getParent();
			if(selectorParent!=pHeader)
			{
				Log.d("lnw", "real move selector in");
				isSwitching = true;
				new Handler().post(new Runnable() {
					
					@Override
					public void run() {

						selectorParent.removeView(pSelector);
						pHeader.addView(pSelector);
						
						pSelector.setY(pHeader.getHeight()-pSelector.getHeight());
						isSwitching = false;
					}
				});
			}
		}
		else
		{
			if(pSelector.getParent()==pHeader)
			{
				Log.d("lnw", "real move selector out");
				isSwitching = true;
				new Handler().post(new Runnable() {
					
					@Override
					public void run() {

						pHeader.removeView(pSelector);
						
						ViewGroup frame = (ViewGroup) self.get().findViewById(R.id.my_product_view);
						frame.addView(pSelector);
						
						pSelector.setY(0);
						isSwitching = false;
					}
				});
			}
		}
		
	}
	
	
	/**
	 * The selector is one third of the segment drawable's height scaled to the screen width, in
	 * integer steps: a 900 by 300 drawable on a 1080 px screen gives 1080*300/900 = 360, then 120.
	 * The header's spacer gets the same height so the selector has room inside the header.
	 */
	private void setSelectorHeight()
	{
		Point size = MikeUtils.getSizeFromResource(R.drawable.product_segoverview, getApplicationContext().getResources());
		
		int height = (screenSize.x * size.y / size.x) / 3;
		
		MikeUtils.setSize(pSelector, MikeUtils.defaultValue, height);
		MikeUtils.setSize(pHeader.findViewById(R.id.product_segment_space), MikeUtils.defaultValue, height);
	
	}
	

	
	/**
	 * Makes only the dot at clickedIndex black; an index beyond the dots turns them all gray.
	 */
	private void changeDotUI(int clickedIndex)
	{
		LinearLayout dotImages = (LinearLayout) pHeader.findViewById(R.id.product_dots);
		
		for(int i=0;i<dotImages.getChildCount();i++)
		{
			if(dotImages.getChildAt(i) instanceof ImageView)
				{
					ImageView iv = (ImageView) dotImages.getChildAt(i);
					if(i==clickedIndex)
						iv.setImageResource(R.drawable.product_dot_black);
					else
						iv.setImageResource(R.drawable.product_dot_gray);
					
				}
		}
	}
	
	
	/**
	 * Recomputes sizes for the new screen: square image pager, selector height, and a reset call
	 * on the first footer page if it exists.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		
		screenSize = MikeUtils.getDisplaySize(this);
		
		MikeUtils.setSize(mainImages, screenSize.x, screenSize.x);
		
		setSelectorHeight();
		
		ProductOverviewView page1 = (ProductOverviewView) getSupportFragmentManager().findFragmentByTag("android:switcher:"+footerViews.getId()+":"+0);
		
		if(page1!=null)
			page1.setOrientationReset();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
		// Once the list is idle after a fling that follows a tab selection (selectorStartY -2),
		// the footer is scrolled to sit just below the selector's height and the marker goes back
		// to -1.
		if(scrollState ==SCROLL_STATE_IDLE)
		{
			if(isFlinging && selectorStartY==-2)
			{
				selectorStartY = -1;
				pList.smoothScrollToPositionFromTop(1, pSelector.getHeight());
			}
				
				
			isFlinging = false;
		}
		else if(scrollState == SCROLL_STATE_FLING)
		{
			isFlinging = true;
		}
		else
			isFlinging = false;

	}

	/**
	 * Only while the header row is first visible: if its bottom is still more than the selector
	 * height below the list top, the selector goes into the header, otherwise to the frame. A
	 * bottom of 500 with a 120 px selector keeps it in the header; a bottom of 100 moves it out.
	 * Once the header has scrolled away nothing changes.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		if(pSelector==null)
			return;
		
		if(view.getFirstVisiblePosition()==0 && view.getAdapter()!=null)
		{
			View v = view.getChildAt(0);
			
			if(v!=null)
			{
				
				if((v.getBottom() - pSelector.getHeight())>0)
				{
					switchSelector(true);
					
				}
				else
				{
					switchSelector(false);
				}
			}
		}
		
	}
	
	
	/**
	 * Shows only the underline of the selected tab; any index other than 0 to 2 hides all three.
	 */
	private void changeSelectorUI(int clickedIndex)
	{
		View line1 = pSelector.findViewById(R.id.line1);
		View line2 = pSelector.findViewById(R.id.line2);
		View line3 = pSelector.findViewById(R.id.line3);
		
		line1.setVisibility(clickedIndex==0?View.VISIBLE:View.GONE);
		line2.setVisibility(clickedIndex==1?View.VISIBLE:View.GONE);
		line3.setVisibility(clickedIndex==2?View.VISIBLE:View.GONE);
	}
	
	
	/**
	 * Logs the tab, updates the underline, then either scrolls the list so the footer sits under
	 * the selector when the pager already shows that page, or animates the pager to it. The page
	 * then fits its height, and the pending state is cleared, leaving -2 in selectorStartY when
	 * doPagerScroll asks for the re-align after a fling.
	 */
	private void onClickSelector(boolean doPagerScroll)
	{
		// selectorPos may be reset by the page change listener while switching pages
		int clickedPos = selectorPos;
		
		switch (selectorPos) 
		{
			case 0:
			{
				MyAnalyticHelper.doTrack("ดูข้อมูลทั่วไปสินค้า", MyAnalyticAction.click, MyAnalyticCategory.product, getApplication());
			}
			break;
			case 1:
			{
				MyAnalyticHelper.doTrack("ดูรายละเอียดสินค้า", MyAnalyticAction.click, MyAnalyticCategory.product, getApplication());
			}
			break;
			case 2:
			{
				MyAnalyticHelper.doTrack("ดู Feedback สินค้า", MyAnalyticAction.click, MyAnalyticCategory.product, getApplication());
			}
			break;
	
			default:
			break;
		}
		
		
		changeSelectorUI(clickedPos);
		
		// Returning here leaves selectorPos set, unlike the normal end below.
		if(footerViews==null)
			return;
		
		if(footerViews.getCurrentItem()==selectorPos)
		{
			pList.smoothScrollToPositionFromTop(1, pSelector.getHeight());
		}
		else
		{
			if(footerViews!=null)
				footerViews.setCurrentItem(clickedPos, true);
		}
		
		//autoHeight
		ProductFooterFragment currentPage = (ProductFooterFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:"+footerViews.getId()+":"+clickedPos);
		
		if(currentPage!=null)
			currentPage.autoSetHeight(doPagerScroll);
		
		selectorPos = -1;
		selectorStartY = doPagerScroll?-2:-1;
		
		
	}

	/**
	 * Treats a release or cancel as a tab tap only when a tab press is pending and the finger
	 * moved less than 5 dp vertically from the press; at density 3 that is under 15 px. A tap
	 * marks the coming page change as click-driven and runs onClickSelector with scrolling.
	 */
	private boolean checkClickSelector(MotionEvent event)
	{
		if(!(event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL))
			return false;
		
		if(selectorPos<=-1)
			return false;
		
		float endY = event.getRawY();
		if(Math.abs(endY-selectorStartY)<MikeUtils.convertDip2Pixels(self.get(), 5))
		{
			changePageFromClick = true;
			onClickSelector(true);
			return true;
		}
		else
			return false;
	}
	

	/**
	 * Opens the full-screen image view at the given page with the product's name and images.
	 */
	public void onClickMainImage(int position) 
	{
		MikeHub.openProductImageFullView(this, position, productData.productName, productData.product_images);	
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// After a successful login a pending cart add is finished, and the image pager moves to
		// the returned "position" or stays on its current page.
		if(requestCode == LnwApplication.requestCodeLoginView)
		{
			if(resultCode == RESULT_OK)
			{
				if(continueAddProductID != null)
				{
					CartButtonUtils.addProductToCart(cartButton, continueAddProductID, MikeUtils.getNewApiURL(productData.shopData), MikeUtils.getCookieWithTime(lnwapp), new BasicCall() {
						
						@Override
						public void CallBack() {

							new SaveSerialToFile(cartButton.getContext().getApplicationContext(), SaveSerialToFile.SerialMode.CartShop, lnwapp.userData.user_id, null).execute(productData.shopData);
							
						}
					});
				}
				
				int page = data.getIntExtra("position", mainImages.getCurrentItem());
				
				mainImages.setCurrentItem(page);
				changeDotUI(page);
			}
			
		}
		else if(requestCode == LnwApplication.requestCodeProductFullView)
		{
			
			if(resultCode == RESULT_OK)
			{
				// The full-screen view returns the page it ended on, defaulting to 0; the pager
				// moves only when that differs from the current image.
				int newPage = data.getIntExtra("position", 0);
				if(newPage != currentImage)
				{
					mainImages.setCurrentItem(newPage);
				}
			}
			
		}
		
		
		// Whatever the result, the pending add is dropped and the cart count shows "..." while it
		// is reloaded from the shop.
		continueAddProductID = null;
		
		if(lnwapp!=null)
		{
			if(cartButton!=null)
			{
				MikeUtils.setTextView(cartButton, R.id.cart_button_amount, "...");
				CartButtonUtils.reloadCartData(cartButton, MikeUtils.getNewApiURL(productData.shopData), MikeUtils.getCookieWithTime(lnwapp));
			}
		}
		
	}
	

	
	/**
	 * The menu is kept so adjustMenues can later show one status item; until then the status items
	 * stay hidden.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		this.optionsMenu = menu;
		
		getMenuInflater().inflate(R.menu.product_status_menu, menu);
		
		hideAllMenues();
		return super.onCreateOptionsMenu(menu);
	}
	
	
	/**
	 * Shows at most one status item from sell_status, and only for products with no sub-products;
	 * an unknown status leaves all hidden. getString throws when sell_status is missing, and that
	 * ends the load in doMainLoad's catch.
	 */
	private void adjustMenues(JSONObject productObject) throws JSONException 
	{
		if(this.optionsMenu != null)
		{
			MenuItem discontinued = optionsMenu.findItem(R.id.product_not_sell);
			MenuItem soldout = optionsMenu.findItem(R.id.product_empty);
			MenuItem available = optionsMenu.findItem(R.id.product_available);
			MenuItem comingsoon = optionsMenu.findItem(R.id.product_coming_soon);
			
			
			discontinued.setVisible(false);
			soldout.setVisible(false);
			available.setVisible(false);
			comingsoon.setVisible(false);
			
			boolean hasSubProducts = false;
			if(!productObject.isNull("subproducts"))
			{
				JSONArray subs = productObject.getJSONArray("subproducts");
				if(subs.length()>0)
					hasSubProducts = true;
			}
			
			if(!hasSubProducts)
			{
				if(productObject.getString("sell_status").equals("discontinued"))
				{
					discontinued.setVisible(true);
				}
				else if(productObject.getString("sell_status").equals("comingsoon"))
				{
					comingsoon.setVisible(true);
				}
				else if(productObject.getString("sell_status").equals("soldout"))
				{
					soldout.setVisible(true);
				}
				else if(productObject.getString("sell_status").equals("availability"))
				{
					available.setVisible(true);
				}
				
			}
		}
		
	}
	
	private void hideAllMenues()
	{
		MenuItem discontinued = optionsMenu.findItem(R.id.product_not_sell);
		MenuItem soldout = optionsMenu.findItem(R.id.product_empty);
		MenuItem available = optionsMenu.findItem(R.id.product_available);
		
		discontinued.setVisible(false);
		soldout.setVisible(false);
		available.setVisible(false);
		
	}
	
	/**
	 * Leaves the shop stack and clears self first so late HTTP callbacks return early, then
	 * releases drawables and view references.
	 */
	@Override
	protected void onDestroy()
	{
		((LnwApplication)getApplication()).shopProductStack.remove(this);
		
		optionsMenu = null;
		
		MikeUtils.unbindDrawables(findViewById(android.R.id.content), true);
		
		self.clear();
		self = null;
		pHeader = null;
		pSelector = null;
		pList = null;
		mainImages = null;
		footerViews = null;
		changePageFromClick = null;
		pImageAdapter = null;
		footerAdapter = null;
		screenSize = null;
		footerPageSize = null;
		productData = null;
		pd = null;
		cartButton = null;
		continueAddProductID = null;
		
		super.onDestroy();
	}



	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The item is matched by its title text against the cart_pick_available string rather than
		// by id.
		if(item.getTitle().toString().equals(getString(R.string.cart_pick_available)))
		{
			MyAnalyticHelper.doTrack("กดสั่งซื้อ Buy now", MyAnalyticAction.click, MyAnalyticCategory.product, getApplication());
			
			// Logged in: the current product goes into the cart and the cart shop is saved to
			// file; otherwise it waits for login as with sub-products.
			if(lnwapp.loginStatus)
			{
				BasicCall callBack = new BasicCall() {
					
					@Override
					public void CallBack() {
						new SaveSerialToFile(cartButton.getContext().getApplicationContext(), SaveSerialToFile.SerialMode.CartShop, lnwapp.userData.user_id, null).execute(productData.shopData);
						
					}
				};
				
				CartButtonUtils.addProductToCart(cartButton, productData.productId, MikeUtils.getNewApiURL(productData.shopData), MikeUtils.getCookieWithTime(lnwapp), callBack);
			}
			else
			{
				continueAddProductID = productData.productId;
				MikeHub.openLoginPage(this);	
			}
			
		}
		
		return super.onOptionsItemSelected(item);
	}



	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Refreshes the footer pages each time fragments resume, for example after returning from
	 * another screen.
	 */
	@Override
	protected void onResumeFragments()
	{
		super.onResumeFragments();
		
		if(footerAdapter!=null)
		{
			footerAdapter.notifyDataSetChanged();
		}	
		
	}
	
	
	
}
