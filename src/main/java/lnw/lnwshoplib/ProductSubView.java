/*
 * Hosts a ViewPager of sub-product pages for one product, with a row of dots tracking the current
 * page and a cart button loaded from the server. onCreate reads ProductData2 and a start position
 * from the intent, and builds one dot per entry in product_subproducts. It wires the pager and
 * dots to update each other, then fetches a small cart summary to create cartButton. Pages call
 * addProductToCart. If the user is logged out, the id waits in continueAddProductID until
 * onActivityResult sees a successful login.
 */
package lnw.lnwshoplib;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Debug;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import java.lang.ref.WeakReference;

import lnw.lnwshop.datatype.ShopData;
import lnw.lnwshoplib.datatype.ProductData2;
import lnw.lnwshoplib.interfaces.BasicCall;
import lnw.lnwshoplib.interfaces.MikeHTTPInterface;

import mike.utils.CartButtonUtils;
import mike.utils.MikeHub;
import mike.utils.MikeUtils;
import mike.utils.ProductSubFooterAdapter;
import mike.utils.SaveSerialToFile;
import mike.utils.mikeHTTP;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductSubView extends LnwFragmentActivity{
	RelativeLayout mainView;
	ViewPager subProductViews;
	ProductSubFooterAdapter subProductAdapter;		
	/**
	 * Weak self-reference used by the cart callback so a late response does not keep the activity
	 * alive; onDestroy clears it and sets it to null.
	 */
	WeakReference<ProductSubView> self;
	LnwApplication lnwapp;
	/**
	 * Holds a product id waiting for login. It is set here or by ProductSubFragment, and
	 * onActivityResult consumes it and resets it.
	 */
	public String continueAddProductID  =null;		
	//view of cart (use to confirm if cart has load or not)
	View cartButton;
	ProductData2 pData;

	@Override
    protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        // The result is set to OK up front, and nothing else here changes it.
        setResult(RESULT_OK);
        self= new WeakReference<ProductSubView>(this);
        Point disSize=MikeUtils.getDisplaySize(this);
        mainView=(RelativeLayout) getLayoutInflater().inflate(R.layout.product_sub_main_view, null);
        setContentView(mainView);
		subProductViews=(ViewPager) mainView.findViewById(R.id.product_sub_pager);
		
		//get data
		pData=(ProductData2) MikeUtils.getNewResource(getIntent(), ProductData2.class.toString());
		// The position defaults to 0; it picks both the black dot and the pager's starting page.
		int startPosition=getIntent().getIntExtra("position", 0);
		JSONArray pSubList=pData.product_subproducts;
		setTitle(pData.productName);		
		
		//set dots
		LinearLayout dotsView=(LinearLayout) mainView.findViewById(R.id.product_sub_dots);
		dotsView.removeAllViews();
		MikeUtils.setMargin(dotsView, new int[]{0,5,0,5});
		//add image dots
		for(int i=0;i<pSubList.length();i++)
		{
			ImageView dot=new ImageView(dotsView.getContext());
			if(i==startPosition)
				dot.setImageResource(R.drawable.product_dot_black);			
			else
				dot.setImageResource(R.drawable.product_dot_gray);
			// Dot size scales with screen height and is rounded up. For example, height 1280 gives
			// ceil(14.0) = 14 px, with 7 px of margin on each side.
			int dotWidth=(int) Math.ceil(disSize.y * 0.0109375);		
			LinearLayout.LayoutParams dotParam=new LinearLayout.LayoutParams(dotWidth,dotWidth);
			dotParam.setMargins((dotWidth/2), 0, dotWidth/2, 0);
			dot.setLayoutParams(dotParam);
			dotsView.addView(dot);
			// The tag carries the page index, so the click handler knows which dot to highlight
			// and which page to show.
			dot.setTag(Integer.valueOf(i));
			dot.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					int vid=(Integer) v.getTag();
					MikeUtils.changeDots((LinearLayout)mainView.findViewById(R.id.product_sub_dots), vid,  Color.BLACK);
					subProductViews.setCurrentItem(vid);
				}
			});
			
		}
		
		// Each page's detail URL base is the shop API URL plus /json/product/, and the fragment
		// appends its own id to it.
		subProductAdapter=new ProductSubFooterAdapter(getSupportFragmentManager(),pSubList,MikeUtils.getNewApiURL(pData.shopData)+"/json/product/");
		subProductViews.setAdapter(subProductAdapter);
		// The start page is selected before the page listener is attached, so the dot for it comes
		// from the loop above.
		subProductViews.setCurrentItem(startPosition);
		//update dots after page change
		subProductViews.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {	
			
			@Override
			public void onPageSelected(int arg0) {
				MikeUtils.changeDots((LinearLayout)  mainView.findViewById(R.id.product_sub_dots), arg0,  Color.BLACK);						
				super.onPageSelected(arg0);
			}

		});
    	//shrink the pager to leave room for the dots
    	mainView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				LinearLayout dotsView=(LinearLayout) mainView.findViewById(R.id.product_sub_dots);
				int margin=10;
				// Runs once after the first layout. For example, a 900 px pager with 20 px dots
				// becomes 900 - 20 - 10 = 870.
				MikeUtils.setSize(subProductViews, MikeUtils.defaultValue, subProductViews.getHeight()-dotsView.getHeight()-margin);

				MikeUtils.removeOnGlobalLayoutListener(mainView, this);
			}
		});
    	
    	// Shows the toast only when a debugger is attached and the debug flag is on.
    	if(Debug.isDebuggerConnected()&&( MikeUtils.mikeDebugBot)){Toast.makeText(getApplicationContext(), "Load product data done", Toast.LENGTH_SHORT).show();}
    	
    	lnwapp=(LnwApplication) getApplication();
    	
    	//get cart
    	new mikeHTTP(new MikeHTTPInterface(){	    		
        	// Handles the cart_little response. The request's query string is the cookie text
        	// returned by getCookieWithTime.
        	public void onResponse(String response)
        	{
        		// Returns early if onDestroy has already set self to null, or if no response body
        		// came back.
        		if(self==null) return;
        		if(response==null) return;
				try{
		    		JSONObject setData=new JSONObject(response);
		    		findCart(setData.getJSONObject("cart"));
				}
				catch(Exception e)
				{
					MikeUtils.mikeHandleError(e, "sub product : read cart fail");					
				}
			}
        	private void findCart(JSONObject cartData1)
			{
				try{
					// The cart button is built from the cart JSON inside product_sub_main, using
					// screen size and action bar height. Until this runs, cartButton stays null,
					// and addProductToCart shows a toast and adds nothing.
					ViewGroup dbMain=(ViewGroup)self.get().findViewById(R.id.product_sub_main);
					cartButton=CartButtonUtils.getCartButton(self.get().getLayoutInflater(),cartData1, dbMain, MikeUtils.getScreenSize(self.get()), MikeUtils.getActionBarHeight(self.get()));
					
					cartButton.setOnClickListener(new View.OnClickListener()
		    		{
		    			public void onClick(View v)
		    			{
		    				BasicCall Callback=new BasicCall()
		    				{
		    					@Override
		    					public void CallBack()
		    					{
		    						MikeHub.openCartBasket(self.get(),pData.shopData);	    					
		    					}
		    				};
		    				try{		    							   						    					
		    					CartButtonUtils.cartClicked(self.get(),lnwapp,v,Callback,MikeUtils.getNewApiURL(pData.shopData));
		    				}
		    				catch(Exception e)
		    				{		    					
		    					MikeUtils.mikeHandleError(e, "cart button shop : read cart data error");	
		    				}
		    			}
		    		});	
				}catch(Exception e)
				{
					MikeUtils.mikeHandleError(e, "sub product : read cart fail");
				}
			}
        },(LnwApplication) getApplication()).execute(MikeUtils.getNewApiURL(pData.shopData)+"/json/cart_little?"+MikeUtils.getCookieWithTime(lnwapp));
			
    }
	/**
	 * Returns the shop taken from the intent's product data; pData is null after onDestroy.
	 */
	public ShopData getShopData()
	{		
		return pData.shopData;		
	}
	
	//release references so the activity can be garbage collected
	@Override
    protected void onDestroy() {
        // Clears self before setting it to null, so a cart response arriving afterwards returns
        // early at its self check.
        super.onDestroy();
        subProductViews=null;
        subProductAdapter=null;
        mainView=null;
        cartButton=null;
        self.clear();
        self=null;        
        lnwapp=null;
        continueAddProductID=null;
        pData=null;
    }
	//added product to cart , but check first^^
	public void addProductToCart(String productID)
	{		
		// When logged in, the add goes through the loaded cart button, and on success the shop's
		// cart is saved to file under the user's id. When logged out, the id is remembered and the
		// login page opens.
		if(lnwapp.loginStatus)
		{			
			if(cartButton==null)
			{
				Toast.makeText(this,"เกิดความผิดพลาดกรุณาปิด/เปิดหน้านี้ใหม่", Toast.LENGTH_SHORT).show();
				return;
			}
			CartButtonUtils.addProductToCart(cartButton, productID, MikeUtils.getNewApiURL(pData.shopData), MikeUtils.getCookieWithTime(lnwapp), new BasicCall() {						
				@Override
				public void CallBack()
				{								
					new SaveSerialToFile(getApplicationContext(),SaveSerialToFile.SerialMode.CartShop,lnwapp.userData.user_id,null).execute(pData.shopData);
				}
			});		
		}
		else
		{
			continueAddProductID=productID;
			MikeHub.openLoginPage(this);
		}
	}	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		
		// Only a successful login (RESULT_OK) finishes the pending add.
		if(requestCode==LnwApplication.requestCodeLoginView&&resultCode==RESULT_OK)
		{
        	if(continueAddProductID!=null)
        	{        		
        		CartButtonUtils.addProductToCart(cartButton, continueAddProductID, MikeUtils.getNewApiURL(pData.shopData), MikeUtils.getCookieWithTime(lnwapp), new BasicCall() {							
					@Override
					public void CallBack()
					{
						new SaveSerialToFile(cartButton.getContext().getApplicationContext(),SaveSerialToFile.SerialMode.CartShop,lnwapp.userData.user_id,null).execute(pData.shopData);
					}
				});
        	}		        	
		}
		// The pending id is cleared for every result, so a cancelled login drops the add instead
		// of keeping it for later.
		continueAddProductID=null;
		if(lnwapp!=null)
		{
			if(cartButton!=null)
			{
				// When the cart button exists, any result shows "..." as the amount while
				// reloadCartData fetches the count again, e.g. after returning from login or the
				// basket.
				MikeUtils.setTextView(cartButton, R.id.cart_button_amount, "...");
				CartButtonUtils.reloadCartData(cartButton, MikeUtils.getNewApiURL(pData.shopData), MikeUtils.getCookieWithTime(lnwapp));
			}
		}
	}
}
