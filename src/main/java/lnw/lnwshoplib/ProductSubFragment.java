/*
 * Shows one sub-product as a pager page. It reads the JSON and the base URL passed through
 * newInstance arguments, and builds a title, first image, price and cart button. It sizes them
 * once the first layout pass gives real widths. It then fetches extra detail from pURL plus the
 * sub-product id, and reveals a detail block only if the response yields some text. Cart taps cast
 * the activity to ProductSubView. When the user is logged out, the id is stored there and the
 * login page opens, so the activity can finish the add after the login result.
 */
package lnw.lnwshoplib;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Iterator;

import lnw.lnwshoplib.interfaces.MikeHTTPInterface;

import mike.utils.EasyAdapter;
import mike.utils.MikeHub;
import mike.utils.MikeUtils;
import mike.utils.mikeHTTP;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductSubFragment extends LnwFragment {
	JSONObject subProductData;
	ViewGroup mainView;
	String pURL;
	/**
	 * The JSON is stored as a string in the arguments so the fragment can be rebuilt from its
	 * Bundle; subProductData must not be null here because toString is called on it.
	 */
	public static final ProductSubFragment newInstance(JSONObject subProductData,String pURL)
	{
		ProductSubFragment f = new ProductSubFragment();
		Bundle bundle = new Bundle(2);
		bundle.putString("subProductData", subProductData.toString());
		bundle.putString("pURL", pURL);

		f.setArguments(bundle);
		return f;
	}
	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		try{
			// If parsing fails the error is only reported, leaving subProductData null for
			// onCreateView.
			subProductData=new JSONObject(getArguments().getString("subProductData"));			
			pURL=getArguments().getString("pURL");
		}catch(Exception e)
		{
			MikeUtils.mikeHandleError(e, "product sub fragment : read sub product data fail");
		}
	}
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// A view built earlier is returned instead of rebuilt, so its detail request is not sent
		// again. It is first detached from its old parent, since a view can have only one parent.
		if(mainView!=null)
		{
			if(mainView.getParent()!=null)
				((ViewGroup)mainView.getParent()).removeView(mainView);
			return mainView;
		}
		try{
			mainView=(ViewGroup) inflater.inflate(R.layout.product_sub_view, null);
			
			MikeUtils.setTextView(mainView,R.id.product_sub_title,subProductData.getString("name"));
			ImageView pImg=(ImageView) mainView.findViewById(R.id.product_sub_image);
			boolean isShowProductImage=false;
			// isNull is true for both a missing and a JSON-null key; in that case, or with an
			// empty array, the placeholder drawable is used, and otherwise only the first image is
			// shown.
			if(!subProductData.isNull("images"))
			{
				JSONArray pImgArray=subProductData.getJSONArray("images");
				if(pImgArray.length()>0)
				{
					isShowProductImage=true;
					MikeUtils.loadImageTo(pImgArray.getString(0),pImg,null);
				}
			}
			if(!isShowProductImage)
				pImg.setImageResource(R.drawable.no_image);
			MikeUtils.setClickEffect(pImg);
			pImg.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try{
						String ImageURL = "";
						// The tap handler re-checks images itself and passes an empty URL when
						// there is none, so the full view still opens with a single entry at index
						// 0.
						if(!MikeUtils.checkJsonArrayEmpty(subProductData,"images"))
						{
								ImageURL=subProductData.getJSONArray("images").getString(0);
						}	
						MikeHub.openProductImageFullView(getActivity(),0,subProductData.getString("name"),
								new String[]{ImageURL});
					}catch(Exception e)
					{
						MikeUtils.mikeHandleError(e, "subproduct fragment call product full image fail");
					}
				
				}
			});
			
			//set sub product price
			ViewGroup pPrice=(ViewGroup) mainView.findViewById(R.id.product_sub_price);
			EasyAdapter.setPriceImage(subProductData, pPrice,8);
			//set cart button
			ImageView cartButton=(ImageView) mainView.findViewById(R.id.product_sub_cart_button);
			
			MikeUtils.setClickEffect(cartButton);
			
			cartButton.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					// When logged in, the id kept in the button's tag is added at once. Otherwise
					// the id is parked in the activity's continueAddProductID, which
					// onActivityResult consumes after a successful login.
					if(((LnwApplication)getActivity().getApplication()).loginStatus)
					{
						((ProductSubView)getActivity()).addProductToCart(v.getTag().toString());
					}
					else
					{
						//open login
						((ProductSubView)getActivity()).continueAddProductID=v.getTag().toString();
						MikeHub.openLoginPage(getActivity());
					}
				}
			});
			
			// The click handler reads the product id only from this tag.
			cartButton.setTag(subProductData.getString("id"));
			
			//resize scrollview
			
			mainView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					ScrollView sView=(ScrollView) mainView.findViewById(R.id.product_sub_scroll);
					View OldParent=(View) sView.getParent();
					ImageView cartB=(ImageView) mainView.findViewById(R.id.product_sub_cart_button);
					TextView title=(TextView) mainView.findViewById(R.id.product_sub_title);
					ImageView imageView=(ImageView) mainView.findViewById(R.id.product_sub_image);
					int margin=22;
					// Sizes follow the cart button's laid-out width. For example, width 700 gives
					// a cart height of 6*700/35 = 120 and a square image of 4*700/5 = 560. The
					// scroll view takes the rest, e.g. 1000 - 120 - title 60 - 22 = 798.
					int newCartHeight=6*cartB.getWidth()/35;
					MikeUtils.setSize(cartB, cartB.getWidth(), newCartHeight);
					MikeUtils.setSize(imageView, 4*cartB.getWidth()/5, 4*cartB.getWidth()/5);
					MikeUtils.getDisplaySize(getActivity());
					MikeUtils.setSize(sView, MikeUtils.defaultValue,mainView.getHeight()-newCartHeight-title.getHeight()-margin);
					// Removing the listener makes this sizing run only on the first layout pass.
					MikeUtils.removeOnGlobalLayoutListener(mainView, this);

				}
			});

			ImageView iLine=(ImageView)mainView.findViewById(R.id.product_sub_line);
			TextView title=(TextView)mainView.findViewById(R.id.product_sub_other_title);
			TextView detail=(TextView)mainView.findViewById(R.id.product_sub_other);
			//hidden until the extra product info has been loaded

			iLine.setVisibility(View.INVISIBLE);
			// INVISIBLE keeps the space of these views reserved, so showing them later does not
			// change the sizes computed above.
			title.setVisibility(View.INVISIBLE);
			detail.setVisibility(View.INVISIBLE);

			// The detail URL is pURL with the id appended directly, so pURL must end with a
			// separator; the activity passes a base ending in /json/product/.
			new mikeHTTP(new MikeHTTPInterface(){
	        	@Override
	        	public void onResponse(String response)
	        	{
	        		try{
		        		JSONObject pInfo=new JSONObject(response);
		        		// Any error value other than 0 leaves the block hidden; missing keys throw
		        		// and are only logged.
		        		if(pInfo.getInt("error")==0)
		        		{
		        			JSONObject dData=pInfo.getJSONObject("product");
		        			String dInfo="";
		        			if(!dData.isNull("code"))
			        			dInfo+="รหัสสินค้า : "+dData.getString("code")+"\n";
		        			if(!dData.isNull("weight"))
		        			{
		        				// Weight arrives as a string and is parsed to a float, and a zero
		        				// is skipped. For example, "0.0" adds nothing, while "250" adds a
		        				// line showing 250.0 grams.
		        				float wValue=Float.parseFloat(dData.getString("weight"));
			        			if(wValue!=0)
			        				dInfo+="น้ำหนัก : "+wValue+" กรัม\n";
		        			}
		        			if(!dData.isNull("barcode"))
			        			dInfo+="บาร์โค้ด : "+dData.getString("barcode")+"\n";
		        			//append custom attributes
		        			if(!MikeUtils.checkJsonArrayEmpty(dData,"attr"))
		        			{
		        				// attr is read as an object, and each key/value pair is appended
		        				// as its own "key : value" line in the order the iterator gives.
		        				JSONObject attr=dData.getJSONObject("attr");
		        				Iterator<String> keys = attr.keys();
		        				while(keys.hasNext()) {
		        				    String key = keys.next();
		        				    dInfo+=key+" : "+attr.getString(key)+"\n";
		        				    
		        				}
		        			}
		        			// An empty result means no code, no non-zero weight, no barcode and no
		        			// attr, so the separator line, heading and detail stay invisible.
		        			if(!dInfo.equals(""))
		        			{
		        				iLine.setVisibility(View.VISIBLE);
		        				title.setVisibility(View.VISIBLE);
		        				detail.setVisibility(View.VISIBLE);
		        				detail.setText(dInfo);
		        			}
		        		}
	        		}catch(Exception e)
	        		{
	        			MikeUtils.mikeHandleError(e, "product sub fragment read json error");
	        		}
	        	}
			},(LnwApplication) getActivity().getApplication()).execute(pURL+subProductData.getString("id"));
		}catch(Exception e)
		{
			MikeUtils.mikeHandleError(e, "sub product view ");
		}
		return mainView;
	}
	@Override
	public void onDestroy()
	{
		// Dropping these references lets the retained view and the JSON be garbage collected once
		// the fragment is gone.
		super.onDestroy();
		subProductData=null;
		mainView=null;
		pURL=null;
	}
}
