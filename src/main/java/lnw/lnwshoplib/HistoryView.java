/*
 * Shows the user's browsing history as a list that switches between shops and products, with a
 * two-tab header, a per-row delete in edit mode, and an empty-state view when nothing is stored.
 * Each load first starts reading the serialized history files; their callbacks copy each entry
 * into the database and delete its file. When a shop's id or a product's shop is incomplete, the
 * shop info is fetched over HTTP first. The list itself is always rebuilt from the database for
 * the current mode, and this class renders every row through the shared adapter callback.
 */
package lnw.lnwshoplib;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lnw.lnwshop.datatype.ProductData;
import lnw.lnwshop.datatype.ShopData;
import lnw.lnwshoplib.datatype.HistoryType;
import lnw.lnwshoplib.datatype.LoginPreferenceType;
import lnw.lnwshoplib.datatype.ProductData2;
import lnw.lnwshoplib.datatype.ZeroType;
import lnw.lnwshoplib.interfaces.EasyAdapterInterface;
import lnw.lnwshoplib.interfaces.LnwHistoryInterface;
import lnw.lnwshoplib.interfaces.MikeHTTPInterface;

import mike.utils.EasyAdapter;
import mike.utils.MikeUtils;
import mike.utils.MyAnalyticAction;
import mike.utils.MyAnalyticCategory;
import mike.utils.MyAnalyticHelper;
import mike.utils.SaveSerialToFile;
import mike.utils.mikeHTTP;

import org.json.JSONException;
import org.json.JSONObject;

import tow.utils.TowUtils;

public class HistoryView extends LnwActivity implements LnwHistoryInterface,ShopData.onReadHistoryCompleted,EasyAdapterInterface
											   ,ProductData.onReadProductHistoryCompleted{
	ListView historyList;
	HistoryView self;
	/**
	 * Rows for shop mode; the adapter gets this list, and the shop delete handler removes from it
	 * directly so notifyDataSetChanged drops the row.
	 */
	ArrayList<Object> shopDatas=new ArrayList<Object>();
	/**
	 * Rows for product mode, each a ProductData2; the product delete handler removes from this
	 * same instance, so it must stay the list the adapter was built with.
	 */
	ArrayList<Object> productDatas=new ArrayList<Object>();
	EasyAdapter historyAdapter;
	ProgressDialog pd;
	/**
	 * 0 selects shop history and 1 product history; it is stored as the "history_mode" boolean
	 * (true for 1) and checked by getView, the tab handlers and the read callbacks.
	 */
	int mode=1;
	View headerV;
	TextView footer;
	ImageView shopHis,productHis;
	Point screenSize;
	TextView shopHisText,productHisText;
	View shopLine,productLine;
	/**
	 * loadShopStarted stops loadHistoryFile from starting another shop file read; it is set only
	 * by the shop read callback while in shop mode.
	 */
	boolean loadShopStarted=false, loadShopCompleted=false;
	boolean isgone=false;
	/**
	 * Product counterparts of the shop flags; loadProductStart also hides the "load ... history
	 * start" footer text and stops further product entries from being migrated in
	 * onReadProductHistoryDone.
	 */
	boolean loadProductStart=false,loadProductCompleted=false;
	int shopPadding;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		self=this;
		
		screenSize=MikeUtils.getScreenSize(self);
		// For example, a screen 1080 px wide gives 1080/40 = 27 px.
		shopPadding=screenSize.x/40;
				
		setTitle("History");
		setContentView(R.layout.history_view);
		historyList=(ListView)findViewById(R.id.history_list);
		headerV=(LinearLayout)findViewById(R.id.history_header);			
		// When yourAppURL is set, the header is hidden and product mode is forced, because the
		// stored mode below is read only when it is null.
		if(LnwApplication.yourAppURL!=null){
			mode=1;
			headerV.setVisibility(View.GONE);
		}
		initSelectorButton(headerV);
		//empty header for first position
		View emptyV=new View(self);
		// A non-selectable empty view takes list position 0, so the real rows start at 1;
		// doScrollUp depends on this offset.
		historyList.addHeaderView(emptyV, null, false);
		//Add listener to header view ,waiting for layout apply
		headerV.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {			
			@Override
			public void onGlobalLayout() {
				// Layout passes can report a height of 0 before the header is measured; resizing
				// only after that keeps the empty first slot exactly as large as the header, and
				// the listener is removed so this runs once.
				if(headerV.getHeight()!=0){
					MikeUtils.setSizeList(historyList.getChildAt(0), headerV.getWidth(), headerV.getHeight());					
					MikeUtils.removeOnGlobalLayoutListener(headerV, this);																
				}
			}
		});
		initFooter();
		
		//Set shop or product mode		
		if(LnwApplication.yourAppURL==null){			 
			SharedPreferences pf=getSharedPreferences(LoginPreferenceType.class.toString(), Context.MODE_PRIVATE);
			// A missing preference reads as false, so the first visit opens in shop mode (0).
			mode=pf.getBoolean("history_mode", false)?1:0;			
		}
		//Loading data
		initMainLoad();
		
		
		// The parent onCreate runs last, after the views, listeners and first load are set up.
		super.onCreate(savedInstanceState);
	}

	/**
	 * Flips between shop and product mode, saves the choice so the next visit opens on the same
	 * tab, then reloads the list.
	 */
	private void toggleLoad(){
		if(mode==0)
			mode=1;
		else
			mode=0;
		
		SharedPreferences pf=getSharedPreferences(LoginPreferenceType.class.toString(), Context.MODE_PRIVATE);
		SharedPreferences.Editor pe=pf.edit();
		pe.putBoolean("history_mode", mode==0?false:true);
		// commit writes synchronously, so the saved mode is stored before initMainLoad runs.
		pe.commit();
		
		initMainLoad();
		
	}
	
	/**
	 * Rebuilds the list for the current mode: starts the file reads, puts the footer in place of
	 * any empty-state view, looks up the tab views, and then fills the list from the database.
	 */
	private void initMainLoad(){

		String text=mode==0?"shop":"product";

		pd=MikeUtils.getProgressDialog(this, "loading "+text+"s...");
		pd.show();
		// File reads only start here; their callbacks migrate entries into the database and reload
		// the list again, so the database load below may show only the entries already migrated.
		loadHistoryFile();
		if(!loadProductStart)
			footer.setText("load "+text+" history start");
		// Empty-state views are found by the "zero" tag; removing one first keeps footers from
		// piling up across reloads.
		View zeroV=historyList.findViewWithTag("zero");
		if(zeroV!=null)
			historyList.removeFooterView(zeroV);
		historyList.addFooterView(footer);
		// The tab views must be found before the database load, because setSelectUI inside it
		// styles them.
		shopHisText=(TextView)headerV.findViewById(R.id.history_shop_text);
		productHisText=(TextView)headerV.findViewById(R.id.history_product_text);
		shopLine=headerV.findViewById(R.id.bottom_blue1);
		productLine=headerV.findViewById(R.id.bottom_blue2);
		//Load db
		if(mode==0)
			loadShopHistoryFromDB();
		else if(mode==1)
			loadProductHistoryFromDB();

		// The dialog is dismissed once the database load returns, not when the file callbacks
		// finish.
		if(pd!=null)
			pd.dismiss();
	}
	
	/**
	 * Bolds the chosen tab's text and shows only its underline; any value other than 0 selects the
	 * product tab.
	 */
	private void setSelectUI(int _mode){
		if(_mode==0){
			shopHisText.setTypeface(null,Typeface.BOLD);
			productHisText.setTypeface(null,Typeface.NORMAL);
			shopLine.setVisibility(View.VISIBLE);
			productLine.setVisibility(View.GONE);			
		}else{
			shopHisText.setTypeface(null,Typeface.NORMAL);
			productHisText.setTypeface(null,Typeface.BOLD);
			shopLine.setVisibility(View.GONE);
			productLine.setVisibility(View.VISIBLE);
		}
		
	}
	
	/**
	 * Shows stored product history, or an empty-state footer when none is stored, and sets mode to
	 * 1 even when called from a callback.
	 */
	private void loadProductHistoryFromDB(){
		mode=1;
		if(historyList==null)return;
		
		//Remove zero view if have
		View zeroV=historyList.findViewWithTag("zero");
		if(zeroV!=null)
			historyList.removeFooterView(zeroV);
		
		
		//Select UI
		setSelectUI(mode);
		List<ProductData2> products = ProductData2.getProductFromHistory();
		// A null or empty result takes the empty-state branch.
		if(products!=null && products.size()>0){
			// A new list is built and handed to a new adapter, so the delete handler works on the
			// list the adapter currently shows.
			productDatas = new ArrayList<Object>();
			for (int i = 0; i < products.size(); i++) {
				productDatas.add(products.get(i));
			}
		historyAdapter=new EasyAdapter(this, productDatas, EasyAdapter.AdapterMode.history_product, this);
		historyList.setAdapter(historyAdapter);
		historyAdapter.notifyDataSetChanged();
		historyList.removeFooterView(footer);	
		}else{			
			
			Toast.makeText(this, "no product history", Toast.LENGTH_SHORT).show();
			historyList.removeFooterView(footer);
			
			// The empty-state view replaces the list contents; with a null adapter only header and
			// footer views are shown.
			final View zeroPV=MikeUtils.getZero(ZeroType.no_history_product,this);
			historyList.addFooterView(zeroPV);
			historyList.setAdapter(null);
			int gray=229;
			historyList.setBackgroundColor(Color.rgb(gray, gray, gray));
			// The list height is known only after layout, so the empty-state view is stretched to
			// fill it in a one-time layout listener.
			historyList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {				
				@SuppressWarnings("deprecation")
				@Override
				public void onGlobalLayout() {
					if(zeroPV!=null)
						MikeUtils.setSize(zeroPV, MikeUtils.defaultValue, historyList.getHeight());
					MikeUtils.removeOnGlobalLayoutListener(historyList, this);									
				}
			});	
		
			
		}
			
			
	}
	/**
	 * Shop counterpart of loadProductHistoryFromDB; it sets mode to 0, and the stored list it
	 * reads is expected to be non-null, since size() is called on it directly.
	 */
	private void loadShopHistoryFromDB(){
		mode=0;
		if(historyList==null)return;
		//Remove zero view if have
		View zeroV=historyList.findViewWithTag("zero");
		if(zeroV!=null)
			historyList.removeFooterView(zeroV);
		
		setSelectUI(0);
		List<ShopData> shops=ShopData.getShopFromHistory();
		if(shops.size()>0){
			shopDatas=new ArrayList<Object>();
			for(int a=0;a<shops.size();a++)
				shopDatas.add(shops.get(a));
			historyAdapter=new EasyAdapter(this, shopDatas, EasyAdapter.AdapterMode.history_shop,this);
			historyList.setAdapter(historyAdapter);
			historyAdapter.notifyDataSetChanged();	
			historyList.removeFooterView(footer);
		}else{			
			
			Toast.makeText(this, "no shop history", Toast.LENGTH_SHORT).show();
			// The footer is removed only when the list has footers and the footer exists.
			if(historyList.getFooterViewsCount()>0&&footer!=null)
				historyList.removeFooterView(footer);
			
			final View zeroSV=MikeUtils.getZero(ZeroType.no_history_shop,this);
			historyList.addFooterView(zeroSV);
			historyList.setAdapter(null);
			int gray=229;
			historyList.setBackgroundColor(Color.rgb(gray, gray, gray));
			historyList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {				
				@SuppressWarnings("deprecation")
				@Override
				public void onGlobalLayout() {
					if(zeroSV!=null)
						MikeUtils.setSize(zeroSV, MikeUtils.defaultValue, historyList.getHeight());
					MikeUtils.removeOnGlobalLayoutListener(historyList, this);									
				}
			});
			
		}
	}
	/**
	 * Starts asynchronous reads of the shop and product history files; each returns true when data
	 * exists, and results arrive through onReadShopHistoryDone and onReadProductHistoryDone.
	 */
	private void loadHistoryFile(){
		if(!loadShopStarted){
			if(ShopData.getShopFromHistory(this,this ,SaveSerialToFile.SerialMode.HistoryShop,null))
				Log.i("loadHistoryFile", "Shop data exist!");
		}			
		if(!loadProductStart){
			if(ProductData.getProductFromHistory(this, this))
				Log.i("loadHistoryFile", "Product data exist!");
		}
	}
	
	/**
	 * Tapping the other tab switches mode; tapping the current tab scrolls back to the top instead
	 * of reloading.
	 */
	private void initSelectorButton(View v){
		View selectShop=v.findViewById(R.id.history_shop_frame);
		View selectProduct=v.findViewById(R.id.history_product_frame);
		selectShop.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if(mode==1)
					toggleLoad();
				else{
					doScrollUp();
				}

			}
		});
		selectProduct.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if(mode==0)
					toggleLoad();
				else{		
					doScrollUp();
				}

			}
		});
		
	}
	
	/**
	 * Posted so the scroll runs after pending layout; position 1 is the first real row after the
	 * empty header, offset by the header height so it lands just below the header.
	 */
	private void doScrollUp(){
		historyList.post(new Runnable() {			
			@Override
			public void run() {
				historyList.smoothScrollToPositionFromTop(1, headerV.getHeight());
				
			}
		});	
	}
	
	/**
	 * The footer is created once here and added or removed across reloads, so initMainLoad must
	 * run after this.
	 */
	private void initFooter(){
		footer=new TextView(historyList.getContext());
		footer.setGravity(Gravity.CENTER);
	}
	
	@Override
	public void onCreateHistory(HistoryType type) {

	}

	/**
	 * Called for each shop read from the history files, and migrates the first shop in the array
	 * into the database.
	 */
	@Override
	public void onReadShopHistoryDone(ShopData[] shops, int loadCount,
			int totalCount) {
		
		if(shops!=null){
						
			// A loadCount of 100, zero or below marks the shop load complete and rebuilds the list
			// from the database while the shop tab is showing.
			if(loadCount==100||loadCount<=0){
				loadShopCompleted=true;
				//get shop
				if(mode==0)
					loadShopHistoryFromDB();
			}
			
			
			
			// Migration is skipped when loadCount is the negated total; for example, with
			// totalCount 5, a loadCount of -5 skips it.
			if(loadCount!=totalCount*-1){

				// The started flag is set only while the shop tab is showing, so in product mode
				// loadHistoryFile will read shop files again on the next load.
				if(!loadShopStarted){
					if(mode==0)
						loadShopStarted=true;	
				}

				
				if(shops[0]!=null){
					// A shop with an id is saved and its file deleted right away; without one, its
					// info is fetched first.
					if(shops[0].shopID!=null&&!shops[0].shopID.equals("")){
						ShopData _shop=shops[0];						
						//save db
						_shop.saveShop();						
						//delete file
						SaveSerialToFile.removeFileHistory(getApplicationContext(), SaveSerialToFile.SerialMode.HistoryShop,null, _shop.shopID);
					}else{
						String url=MikeUtils.getNewApiURL(shops[0])+"/json/shopinfo?"+MikeUtils.getCookieWithTime((LnwApplication)getApplication());
						//download shop info
						new mikeHTTP(new MikeHTTPInterface() {							
							@Override
							public void onResponse(String output) {
								// The activity may be destroyed before the response arrives;
								// onDestroy clears self, so this returns without touching the
								// database.
								if(self==null)return;
								try {
									JSONObject json=new JSONObject(output);
									String error=json.getString("error");
									// Any error field other than "0" leaves the file in place, so
									// the shop is tried again on a later read; getString throws if
									// the field is missing, which the catch below logs.
									if(!error.equals("0"))
										return;									
									ShopData _shop=new ShopData(json);
									//save db
									_shop.saveShop();
									//delete file
									SaveSerialToFile.removeFileHistory(getApplicationContext(), SaveSerialToFile.SerialMode.HistoryShop,null, _shop.shopID);
								} catch (JSONException e) {
									Log.e("JSONException", "Error: " + e.toString());
									MikeUtils.mikeHandleError(e);
								} catch (Exception e) {
									Log.e("Exception", "Error: " + e.toString());
								}
								
							}
						},((LnwApplication)getApplication())).execute(url);
					}
									
				}
				
			}

			
		}

	}

	@Override
	public void onOpenShop(ShopData shop) {
		// The shop is passed by a key built from the class name, and the screen opens with request
		// code 1, so onActivityResult reloads on return.
		Intent in = new Intent(self, ShopViewContainer.class);
		MikeUtils.setNewResource(ShopData.class.toString(), shop, in);
		startActivityForResult(in, 1);
		isgone=true;
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Any return from a shop or product screen rebuilds the list for the current mode,
		// whatever the result code.
		super.onActivityResult(requestCode, resultCode, data);
		initMainLoad();
		isgone=false;
	}

	@Override
	public void onOpenProduct(final ProductData2 product) {
		Intent in = new Intent(self, ProductView.class);
		MikeUtils.setNewResource(ProductData2.class.toString(), product, in );
		startActivityForResult(in, 1);
	}
		


	@Override
	public View getView(int position, View convertView, Object obj,
			LayoutInflater pInflater, ViewGroup parent)
			throws JSONException {
		// In shop mode each item is a list of one or two shops drawn side by side; in product mode
		// each item is one ProductData2. Items of the other kind return the recycled view
		// unchanged.
		if(mode==0){
			//Shop
			if(obj instanceof ProductData2){
					return convertView;
			}else{
				
				ArrayList<ShopData> shops=(ArrayList<ShopData>)obj;
				ShopData shop1,shop2=null;
				shop1=shops.get(0);			
				if(shops.size()>1) shop2=shops.get(1);
				
				// A recycled row is reused only when its tag is "shop"; the tag is read without a
				// null check, so recycled rows are expected to carry one.
				if(convertView==null)
		        	convertView = pInflater.inflate(R.layout.history_row, null);
				else
				   if(!convertView.getTag().equals("shop"))
					convertView = pInflater.inflate(R.layout.history_row, null);

		    	convertView.setTag("shop");
								
				 View left=convertView.findViewById(R.id.history_shop_left);
				 View right=convertView.findViewById(R.id.history_shop_right);
				 
				setHistoryView(left, shop1);			
				// A single shop in the last pair leaves the right half invisible rather than gone,
				// so the left half keeps its width.
				if(shops.size()>1){
					setHistoryView(right, shop2);
					right.setVisibility(View.VISIBLE);
				}else			
					right.setVisibility(View.INVISIBLE);
				
				//Set top margin for position 0
		    	if(position==0){
		    		MikeUtils.setMargin(left, new int[]{0,MikeUtils.convertDip2Pixels(convertView.getContext(), 4)*2,0,0});
		    	}else
		    		MikeUtils.setMargin(left, new int[]{0,0,0,0});
			}
		}else{
			//Product
			if(obj instanceof ArrayList){
				return convertView;
			}else{
				
				// A row without the "product" tag, such as a recycled shop row, is replaced by a
				// new product row.
				if(convertView==null||!convertView.getTag().equals("product")){
					convertView= pInflater.inflate(R.layout.product_row2, null);
					convertView.setTag("product");					
				}
				
				View whiteBG=convertView.findViewById(R.id.white_bg);
				
				// The first row's top margin is twice the bottom margin; a bottom margin of 6
				// gives a top of 12. Other rows use the bottom margin for both.
				if(position==0){
					RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams)whiteBG.getLayoutParams();					
					MikeUtils.setMargin(whiteBG, new int[]{params.leftMargin,params.bottomMargin*2,params.rightMargin,params.bottomMargin});
				}else{
					RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams)whiteBG.getLayoutParams();
					MikeUtils.setMargin(whiteBG, new int[]{params.leftMargin,params.bottomMargin,params.rightMargin,params.bottomMargin});
				}
					
				if(!(obj instanceof ProductData2)){
					 Log.e("lnw", "History Product View get ShopData");
					 return convertView;
				}
				
				final ProductData2 product=(ProductData2)obj;
				
				MikeUtils.setTextView(convertView, R.id.list_title, product.productName);	
				
				ViewGroup priceView;
				// The price view is added once per row layout and found later by its "price_view"
				// tag, so recycled rows never get a second one.
				if(convertView.findViewWithTag("price_view")==null){
					priceView=MikeUtils.getPriceView(pInflater);					
					((RelativeLayout)convertView.findViewById(R.id.product_texts)).addView(priceView);
				}else{
					priceView=(ViewGroup)convertView.findViewWithTag("price_view");
				}
				
				EasyAdapter.setPriceImage(EasyAdapter.createJsonPrice(product), priceView);
				
				String productImages = "";
				// With no product image, a fallback picture is used, taken from the product's shop
				// domain when shop data exists.
				if(product.productImages==null){
					if(product.shopData==null)
						productImages="http://nangnoi.lnwshop.com/images/nopicture.jpg";
					else
						productImages="http://"+product.shopData.shopDomain+"/images/nopicture.jpg";
				}else
					productImages=product.productImages;	
				
				ImageView productImage=(ImageView)convertView.findViewById(R.id.list_image);
				// The image tag holds the product drawn last in this row, which lets the next
				// comparison skip reloading the same product's image.
				Object lastProduct=productImage.getTag();
				
				//Reload image only when the row shows another product
				if(lastProduct==null||product.productId!=((ProductData2)lastProduct).productId){
					MikeUtils.loadImageTo(productImages, productImage, null);					
				}
				
				EasyAdapter.setProductStatus(convertView, product.product_status);				
				
				Point size=EasyAdapter.getRowSize(EasyAdapter.AdapterMode.product, this);
				MikeUtils.setSizeList(convertView, size.x, size.y);
				// The tag is set after the comparison so the next bind compares against this
				// product; the click handler also reads it, so a recycled row opens the product it
				// now shows.
				productImage.setTag(product);
				
				MikeUtils.setClickEffect(convertView);									
				
				convertView.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						ImageView image=(ImageView)v.findViewById(R.id.list_image);
						onOpenProduct(((ProductData2)image.getTag()));
					}
				});
				//set delete listenner
				final View delBtn=convertView.findViewById(R.id.history_product_delete);
				
				// Delete buttons are shown only in edit mode; toggling edit mode calls
				// notifyDataSetChanged, which reruns this for every visible row.
				if(isEditMode){
					int deleteSize=MikeUtils.convertDip2Pixels(convertView.getContext(), 20);
					MikeUtils.setSize(delBtn, deleteSize,deleteSize);
					delBtn.setVisibility(View.VISIBLE);
					delBtn.setTag(product);
					MikeUtils.setClickEffect(delBtn);
					delBtn.setOnClickListener(new View.OnClickListener() {						
						@Override
						public void onClick(View v) {
							final ProductData2 pData=(ProductData2)v.getTag();
							AlertDialog alertBuilder = new AlertDialog.Builder(self)
						    .setTitle("\u0e01\u0e32\u0e23\u0e25\u0e1a\u0e1b\u0e23\u0e30\u0e27\u0e31\u0e15\u0e34\u0e2a\u0e34\u0e19\u0e04\u0e49\u0e32")
						    .setMessage("\u0e04\u0e38\u0e13\u0e15\u0e49\u0e2d\u0e07\u0e01\u0e32\u0e23\u0e25\u0e1a\u0e2a\u0e34\u0e19\u0e04\u0e49\u0e32 "+pData.productName+" \u0e08\u0e32\u0e01\u0e1b\u0e23\u0e30\u0e27\u0e31\u0e15\u0e34 \u0e43\u0e0a\u0e48\u0e2b\u0e23\u0e37\u0e2d\u0e44\u0e21\u0e48")
							.setPositiveButton("\u0e15\u0e49\u0e2d\u0e07\u0e01\u0e32\u0e23", new DialogInterface.OnClickListener() {
					            
								public void onClick(DialogInterface dialog, int id) {
					        	   MyAnalyticHelper.doTrack("\u0e25\u0e1a\u0e2a\u0e34\u0e19\u0e04\u0e49\u0e32\u0e08\u0e32\u0e01\u0e23\u0e32\u0e22\u0e01\u0e32\u0e23\u0e1b\u0e23\u0e30\u0e27\u0e31\u0e15\u0e34", MyAnalyticAction.click, MyAnalyticCategory.profile, getApplication());
					        	   // Deletion removes the history file, the database record and
					        	   // the list entry in that order; the file path uses the
					        	   // product's shop id, so shopData is expected to be set here.
					        	   SaveSerialToFile.removeFileHistory(getApplicationContext(), SaveSerialToFile.SerialMode.HistoryProduct,pData.productId,pData.shopData.shopID);
					        	   pData.deleteProduct();					            
					               Toast.makeText(self, "\u0e25\u0e1a\u0e2a\u0e34\u0e19\u0e04\u0e49\u0e32\u0e08\u0e32\u0e01\u0e23\u0e32\u0e22\u0e01\u0e32\u0e23\u0e1b\u0e23\u0e30\u0e27\u0e31\u0e15\u0e34 \u0e2a\u0e33\u0e40\u0e23\u0e47\u0e08", Toast.LENGTH_SHORT).show();
					               productDatas.remove(pData);
					        	   historyAdapter.notifyDataSetChanged();
					           }
					       }).setNegativeButton("\u0e44\u0e21\u0e48\u0e15\u0e49\u0e2d\u0e07\u0e01\u0e32\u0e23", null).create();
							MikeUtils.showAlert(alertBuilder);
						}
					});
				}else{
					delBtn.setVisibility(View.GONE);
				}
					
			}				
		}
								
		return convertView;
	}
	/**
	 * Fills one half of a shop row: name, domain, saved date, avatar, open and delete handlers,
	 * and a date that changes color on tap.
	 */
	private void setHistoryView(View v,final ShopData shop){

		final TextView timeView=(TextView)v.findViewById(R.id.history_shop_date);
		ImageView image=(ImageView)v.findViewById(R.id.history_shop_image);
		
		MikeUtils.measureView(timeView);
		MikeUtils.setTextView(v, R.id.history_shop_name, shop.getShopName());		
		MikeUtils.setTextView(v, R.id.history_shop_detail, shop.shopDomain);
		// The save date is formatted with the pattern in the tow_format string resource, and the
		// result is converted again before it is shown.
		SimpleDateFormat YearDateFormatSource=new SimpleDateFormat(getString(R.string.tow_format));
		String _time=YearDateFormatSource.format(shop.historySaveDate);
		String finalTime=TowUtils.getConvertDate(_time);
		
		MikeUtils.setTextView(v, R.id.history_shop_date, finalTime);
		
		// A stored avatar bitmap is drawn directly; only without one is the image loaded from the
		// shop's image URL.
		if(shop.shopAvatar!=null)
			MikeUtils.setImageView(v, R.id.history_shop_image, shop.shopAvatar.bmap);
		else{
			MikeUtils.loadImageTo(shop.shopImageURL, image, null);
		}
		
		// The click handler reads the shop from this tag, so a recycled half-row opens the shop it
		// now shows.
		image.setTag(shop);
		
		MikeUtils.setClickEffect(v);

		
		v.setOnClickListener(new View.OnClickListener() {			
			@Override			
			public void onClick(View v) {			
				ImageView image=(ImageView)v.findViewById(R.id.history_shop_image);
				self.onOpenShop((ShopData)image.getTag());
			}
		});
		//set delete listenner
		View delBtn=v.findViewById(R.id.history_shop_delete);
		delBtn.setTag(shop);
		// The button's tag and listener are set in every mode, but it is visible only in edit
		// mode.
		if(isEditMode){
			delBtn.setVisibility(View.VISIBLE);
		}else{
			delBtn.setVisibility(View.GONE);						
		}
		
		MikeUtils.setClickEffect(delBtn);
		delBtn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				final ShopData sData=(ShopData)v.getTag();
				AlertDialog alertBuilder = new AlertDialog.Builder(self)
			    .setTitle("\u0e01\u0e32\u0e23\u0e25\u0e1a\u0e1b\u0e23\u0e30\u0e27\u0e31\u0e15\u0e34\u0e23\u0e49\u0e32\u0e19\u0e04\u0e49\u0e32")
			    .setMessage("\u0e04\u0e38\u0e13\u0e15\u0e49\u0e2d\u0e07\u0e01\u0e32\u0e23\u0e25\u0e1a\u0e23\u0e49\u0e32\u0e19 "+sData.getShopName()+" \u0e08\u0e32\u0e01\u0e1b\u0e23\u0e30\u0e27\u0e31\u0e15\u0e34 \u0e43\u0e0a\u0e48\u0e2b\u0e23\u0e37\u0e2d\u0e44\u0e21\u0e48")
				.setPositiveButton("\u0e15\u0e49\u0e2d\u0e07\u0e01\u0e32\u0e23", new DialogInterface.OnClickListener() {
		            
					public void onClick(DialogInterface dialog, int id) {
		            	// File, database record and list entry are removed in that order, then the
		            	// adapter is refreshed.
		            	SaveSerialToFile.removeFileHistory(getApplicationContext(), SaveSerialToFile.SerialMode.HistoryShop,null, sData.shopID);
						sData.deleteShop();		                
		                Toast.makeText(self, "\u0e25\u0e1a\u0e23\u0e49\u0e32\u0e19\u0e04\u0e49\u0e32\u0e08\u0e32\u0e01\u0e23\u0e32\u0e22\u0e01\u0e32\u0e23\u0e1b\u0e23\u0e30\u0e27\u0e31\u0e15\u0e34 \u0e2a\u0e33\u0e40\u0e23\u0e47\u0e08", Toast.LENGTH_SHORT).show();
		                shopDatas.remove(sData);
		                historyAdapter.notifyDataSetChanged();
		            }
		        }).setNegativeButton("\u0e44\u0e21\u0e48\u0e15\u0e49\u0e2d\u0e07\u0e01\u0e32\u0e23", null).create();
				MikeUtils.showAlert(alertBuilder);
			}
		});
		
		timeView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each tap switches the date between the lowerGray and black colors, starting from
				// whichever color it has now.
				if(timeView.getCurrentTextColor()==getResources().getColor(R.color.lowerGray)){
					timeView.setTextColor(getResources().getColor(R.color.black));
				}else{
					timeView.setTextColor(getResources().getColor(R.color.lowerGray));
				}
				
			}
		});

		
	}

	/**
	 * Product counterpart of onReadShopHistoryDone: converts the first ProductData read from file
	 * into a ProductData2 and stores it, fetching shop info first when the shop is incomplete.
	 */
	@Override
	public void onReadProductHistoryDone(ProductData[] products, int loadCount,
			int totalCount) {
		if(products!=null){
			// The list is rebuilt only while the product tab is showing.
			if(loadCount==100||loadCount<=0){
				loadProductCompleted=true;
				//get product
				if(mode==1)
					loadProductHistoryFromDB();
			}
			
			// Unlike the shop callback, migration also stops once loadProductStart is set, which
			// happens on the first entry handled while in product mode.
			if(loadCount!=totalCount*-1&&!loadProductStart){

				if(mode==1)
					loadProductStart=true;
				
				if(products[0]!=null){
					Log.w("debug","onReadProductHistoryDone"+products[0].productName);
					final ProductData pData=products[0];
					final ProductData2 _product=new ProductData2();
					_product.productId=pData.productID;
					_product.shopId=pData.shopID;
					_product.productName=pData.productName;
					_product.product_status=pData.product_status;
					_product.product_category_id=pData.product_category_id;
					_product.product_num=pData.product_num;
					// Price arrays are cloned only when present; the thumbnail and image arrays
					// are cloned without a null check, so the file data is expected to carry them.
					if(pData.productPrice!=null)
						_product.productPrice=pData.productPrice.clone();
					_product.productPrice_old=pData.productPrice_old;
					_product.product_description=pData.product_description;
					_product.product_is_sell=pData.product_is_sell;
					_product.product_is_show_soldout=pData.product_is_show_soldout;
					_product.product_sell_status=pData.product_sell_status;
					_product.product_thumbnails=pData.product_thumbnails.clone();
					_product.product_images=pData.product_images.clone();
					_product.product_has_sub=pData.product_has_sub;
					_product.product_code=pData.product_code;
					_product.product_weight=pData.product_weight;
					_product.product_rating=pData.product_rating;					
					//Add new
					_product.lastViewTime=new Date();
					
					// Index 0 gives the low price and index 1 the high; prices {"100","150"} give
					// a range of 100 to 150, and a single price sets only the low.
					if(pData.productPrice!=null){
						if(pData.productPrice.length>0)
							_product.productPriceFrom=_product.productPrice[0];
						if(pData.productPrice.length>1)
							_product.productPriceTo=_product.productPrice[1];	
					}
					
					if(_product.product_thumbnails.length>0)
						_product.productThumbnails=_product.product_thumbnails[0];
					if(_product.product_images.length>0)
						_product.productImages=_product.product_images[0];
					
					//shop
					_product.shopData=pData.shopData;
					// Only a shop with both id and domain is saved right away; the product's shop
					// id falls back to the shop's own id when empty.
					if(_product.shopData!=null&&_product.shopData.shopID!=null&&!_product.shopData.shopID.equals("")&&_product.shopData.shopDomain!=null&&!_product.shopData.shopDomain.equals("")){
						if(_product.shopId==null||_product.shopId.equals(""))
							_product.shopId=_product.shopData.shopID;
						_product.shopData.saveReferenceShop();
						_product.saveProduct();
						// The file is deleted only after the shop and product are saved, so a
						// failure before this leaves the entry to be read again.
						SaveSerialToFile.removeFileHistory(getApplicationContext(), SaveSerialToFile.SerialMode.HistoryProduct,pData.productID,pData.shopData.shopID);
					}else if(_product.shopData!=null){
						//Load shop info
						String url=MikeUtils.getNewApiURL(_product.shopData)+"/json/shopinfo?"+MikeUtils.getCookieWithTime((LnwApplication)getApplication());
						new mikeHTTP(new MikeHTTPInterface() {							
							@Override
							public void onResponse(String output) {
								if(self==null)return;
								// A response that is not JSON is dropped, and the file is kept for
								// a later read.
								if(!MikeUtils.checkIsJson(output))return;
								try {
									JSONObject json=new JSONObject(output);
									String error=json.getString("error");
									if(!error.equals("0"))
										return;									
									_product.shopData=new ShopData(json);
									// The fetched shop gets the current time as its save date, and
									// its id becomes the product's shop id before either record is
									// saved.
									_product.shopData.historySaveDate=new Date();
									_product.shopId=_product.shopData.shopID;
									//save shop db
									_product.shopData.saveReferenceShop();
									//save product db
									_product.saveProduct();
									//delete file
									SaveSerialToFile.removeFileHistory(getApplicationContext(), SaveSerialToFile.SerialMode.HistoryProduct,pData.productID,_product.shopId);
								} catch (JSONException e) {
									Log.e("JSONException", "Error: " + e.toString());
									MikeUtils.mikeHandleError(e);
								} catch (Exception e) {
									Log.e("Exception", "Error: " + e.toString());
								}
								
							}
						},((LnwApplication)getApplication())).execute(url);			
					}
				}

			}

			
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Clearing self makes any pending HTTP callbacks return early instead of saving after the
		// screen is gone.
		self=null;
		historyList=null;
		shopDatas=null;
		productDatas=null;
		historyAdapter=null;
		headerV=null;
		footer=null;
		screenSize=null;
		pd=null;
		
	}
	/**
	 * Turns on the delete buttons in shop and product rows; it is flipped from the options menu,
	 * and the adapter is refreshed so visible rows redraw.
	 */
	boolean isEditMode=false;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // One menu item shown as an action when there is room; its title also serves as its state,
	    // swapping between two strings in onOptionsItemSelected.
	    MenuItem item = menu.add(0, 1, 1, "\u0e41\u0e01\u0e49\u0e44\u0e02");
	    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The branch is chosen by the item's current title: the first string turns edit mode on,
		// and the second turns it off and restores the first title.
		if(item.getTitle().toString().equals("\u0e41\u0e01\u0e49\u0e44\u0e02")){
			//Edit
			MyAnalyticHelper.doTrack("\u0e41\u0e01\u0e49\u0e44\u0e02\u0e23\u0e32\u0e22\u0e01\u0e32\u0e23\u0e1b\u0e23\u0e30\u0e27\u0e31\u0e15\u0e34", MyAnalyticAction.click, MyAnalyticCategory.profile, getApplication());
			isEditMode=!isEditMode;
			item.setTitle("\u0e40\u0e2a\u0e23\u0e47\u0e08\u0e2a\u0e34\u0e49\u0e19");
			if(historyAdapter!=null)historyAdapter.notifyDataSetChanged();
		}else if(item.getTitle().equals("\u0e40\u0e2a\u0e23\u0e47\u0e08\u0e2a\u0e34\u0e49\u0e19")){
			//Done
			MyAnalyticHelper.doTrack("\u0e01\u0e14\u0e40\u0e2a\u0e23\u0e47\u0e08\u0e2a\u0e34\u0e49\u0e19\u0e01\u0e32\u0e23\u0e41\u0e01\u0e49\u0e44\u0e02\u0e23\u0e32\u0e22\u0e01\u0e32\u0e23\u0e1b\u0e23\u0e30\u0e27\u0e31\u0e15\u0e34", MyAnalyticAction.click, MyAnalyticCategory.profile, getApplication());
			isEditMode=!isEditMode;
			item.setTitle("\u0e41\u0e01\u0e49\u0e44\u0e02");
			if(historyAdapter!=null)historyAdapter.notifyDataSetChanged();
		}
		
		return super.onOptionsItemSelected(item);
	}
}
