/*
 * Shows a pull-to-refresh list of featured shops or products from the JSON array passed in the
 * intent extra "json", under a header whose icon, text and API category are picked from the
 * "viewType" extra. EasyAdapter reads jsonData and calls back into getView for each row. When
 * LnwApplication.yourAppURL is set, rows are product views, and pulling from the bottom fetches
 * the next showroom page and appends its products to the same jsonData, until the server's product
 * total is reached. Otherwise rows are shop rows and a tap opens the shop. onDestroy nulls the
 * fields, and the HTTP callback and refresh listener return early when ltview is null, so
 * responses that arrive late change nothing.
 */
package lnw.lnwshoplib;

import android.app.ProgressDialog;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

import lnw.lnwshop.datatype.ShopData;
import lnw.lnwshoplib.datatype.ProductData2;
import lnw.lnwshoplib.interfaces.EasyAdapterInterface;
import lnw.lnwshoplib.interfaces.MikeHTTPInterface;

import mike.utils.EasyAdapter;
import mike.utils.MikeUtils;
import mike.utils.mikeHTTP;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tow.utils.FeaturedJSONParser;

public class FeaturedList extends LnwActivity implements EasyAdapterInterface{
	/**
	 * Handed to the helpers and adapter in place of this, and cleared in onDestroy.
	 */
	WeakReference<FeaturedList> self;
	PullToRefreshListView ltview;
	View headerView;
	String viewURL;
	ImageView headerImage;
	TextView headerText;
	String viewType;
	Point screenSize;
	
	/**
	 * The adapter and the load-more callback share this one array, so appending to it and calling
	 * notifyDataSetChanged is enough to show new rows. If parsing the intent extra throws, the
	 * error goes to mikeHandleError and this stays null.
	 */
	JSONArray jsonData;
	/***
	 * page 1 is already loaded; each load-more request asks for the page after this one
	 */
	int page = 1;
	/**
	 * Set before a page request starts and cleared in its callback, so pulls made while a request
	 * is in flight send nothing.
	 */
	boolean isLoading = false;
	/**
	 * Stays null when viewType matches none of the three values handled in onCreate.
	 */
	String categoryStr = null;
	
    public List<HashMap<String, Object>> countries = null;
    public FeaturedJSONParser searchJsonParser;
	EasyAdapter mAdapter;
	ProgressDialog pdialog;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.featured_list);
        
        self = new WeakReference<FeaturedList>(this);
        screenSize = MikeUtils.getDisplaySize(self.get());
        pdialog = MikeUtils.getProgressDialog(self.get(), "loading shop list...");
        
        try{
        	jsonData = new JSONArray(getIntent().getStringExtra("json"));
        } catch (Exception e){MikeUtils.mikeHandleError(e, "featured list : convert intent json arry fail");}
        
        ltview = (PullToRefreshListView)findViewById(R.id.featured_listview);
        
        // Only pulling at the end of the list triggers onRefresh, so a pull means "load more", not
        // "reload".
        ltview.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        ltview.getRefreshableView().setDivider(new ColorDrawable(getResources().getColor(R.color.lowGray)));
        ltview.getRefreshableView().setDividerHeight(MikeUtils.convertDip2Pixels(ltview.getContext(), 1));
        
        ltview.setOnScrollListener(new AbsListView.OnScrollListener(){
        	@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL){
					Glide.with(FeaturedList.this).pauseRequests();
				}
				
				Glide.with(FeaturedList.this).resumeRequests();
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			}
        });
        
        viewType = getIntent().getStringExtra("viewType");
        headerView = View.inflate(self.get(), R.layout.featured_list_header, null);
        headerImage = (ImageView)headerView.findViewById(R.id.icon_header);
        headerText = (TextView)headerView.findViewById(R.id.text_header); 
        // Each view type sets the API category, the icon and one of two header texts, chosen by
        // whether LnwApplication.yourAppURL is set.
        if(viewType.equals("adviceView"))
        {
        	categoryStr = "recommend";
        	headerImage.setImageResource(R.drawable.theday_cup);
        	if(LnwApplication.yourAppURL == null)
        		headerText.setText("ร้านค้าแนะนำ");
        	else
        		headerText.setText("สินค้าแนะนำ");
        }
        else if(viewType.equals("hitView"))
        {
        	categoryStr = "hot";
            headerImage.setImageResource(R.drawable.theday_thunder);
            if(LnwApplication.yourAppURL == null)
            	headerText.setText("ร้านค้ายอดฮิต");
        	else
        		headerText.setText("สินค้ายอดฮิต");
        }
        else if(viewType.equals("newView"))
        {
        	categoryStr = "new";
            headerImage.setImageResource(R.drawable.theday_ballon);
            if(LnwApplication.yourAppURL == null)
            	headerText.setText("ร้านค้ามาใหม่");
        	else
        		headerText.setText("สินค้ามาใหม่");
        }
        /** set header view position **/
        int tableWidth = MikeUtils.getScreenSize(self.get()).x;
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)headerImage.getLayoutParams();
        params.setMargins(tableWidth/3 -5, 0, 0, 0);
        headerImage.setLayoutParams(params);
        
        // Passing false for isSelectable keeps the header from taking item clicks.
        ltview.getRefreshableView().addHeaderView(headerView, null, false);
        headerView.setClickable(false);
        ltview.getRefreshableView().setHeaderDividersEnabled(false);
        
		mAdapter = new EasyAdapter(self.get(), jsonData, EasyAdapter.AdapterMode.feature_list, self.get());
		ltview.setAdapter(mAdapter);
        pdialog.dismiss();
        
        // The load-more listener is attached only in this mode; otherwise pulling from the end has
        // no handler here.
        if(LnwApplication.yourAppURL != null)
        {
			ltview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView){
					if(ltview == null)
						return;
					
					// The tag "ended" is set once every product is loaded, after which no further
					// requests are made.
					if((! isLoading) && (ltview.getTag() == null))
					{
						isLoading = true;
						
						/** categoryStr is "hot", "new" or "recommend" **/
						String apiURL = MikeUtils.getNewApiURL(LnwApplication.yourAppID)
								+ "/json/showroom/" + categoryStr + "/" + (page + 1);
						
						pdialog = MikeUtils.getProgressDialog(self.get(), "loading shop list...");
						
						new mikeHTTP(new MikeHTTPInterface(){
							@Override
							public void onResponse(String output){
								// ltview is null after onDestroy, so a response arriving after the
								// activity is gone is dropped.
								if(ltview == null)
									return;
								
								MikeUtils.dismissProgressDialog(pdialog);
								try{
									JSONObject resp = new JSONObject(output);
									JSONArray tmp = resp.getJSONArray("products");
									
									// Products are appended after the rows already present,
									// keeping earlier positions valid for the click handlers.
									for(int i = 0; i < tmp.length(); i++){
										jsonData.put(tmp.getJSONObject(i));
									}
									// The page counts as loaded only once its products are in.
									page++;
									
									//update adapter
									mAdapter.notifyDataSetChanged();
									
									//set message
									ltview.getLoadingLayoutProxy().setLastUpdatedLabel(
										MikeUtils.getMoreRowWord(jsonData.length(), resp.getInt("product_num"), "product")
										);
									
									//do not load data if all data loaded
									if(jsonData.length() >= resp.getInt("product_num")){
										ltview.setTag("ended");
										ltview.getLoadingLayoutProxy().setPullLabel("โหลดสินค้าครบแล้ว");
										ltview.getLoadingLayoutProxy().setRefreshingLabel("โหลดสินค้าครบแล้ว");
										ltview.getLoadingLayoutProxy().setReleaseLabel("โหลดสินค้าครบแล้ว");
									}
								} catch (Exception e){
									// A parse failure is only logged. The code below still clears
									// isLoading, so the user can pull again for the same page.
									Log.d("lnw", "featureList read data error");
								}
								
								// Runs after both success and failure, so the pull indicator
								// always stops.
								isLoading = false;
								ltview.onRefreshComplete();
							}
						}, (LnwApplication)getApplication())
						.execute(apiURL);
						
					} else if(ltview != null){
						// When a load is running or the list has ended, the pull is finished at
						// once, posted to the view's queue so it runs after this onRefresh
						// returns.
						ltview.post(new Runnable(){
							@Override
							public void run(){
								ltview.onRefreshComplete();
							}
						});
					}
				}
			});
        }
        
    }//onCreate
    
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

	@Override
	public View getView(final int goPosition, View convertView, Object goJSONData,
			LayoutInflater inflater, ViewGroup parent) throws JSONException {
		// Product mode: the adapter builds the row, and this method only sizes it and adds the
		// click.
		if(LnwApplication.yourAppURL != null)
		{
			if(mAdapter == null)
				return convertView;
			
			// Row is full screen width and 88/480 of the screen height, e.g. 352 px on a 1920 px
			// tall screen.
			convertView = mAdapter.getProductView(goPosition, convertView, parent);
			MikeUtils.setSize(convertView, screenSize.x, (screenSize.y * 88/480));
			MikeUtils.setClickEffect(convertView);
			
			convertView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					try
					{
						LnwApplication app =  (LnwApplication)getApplication();
						
						// Without shop data on the application, a tap does nothing.
						if(app.yourAppShopData != null)
						{
							ProductData2 goData = new ProductData2(jsonData.getJSONObject(goPosition), app.yourAppShopData);
							baseAct.openProduct(goData, self.get());
						}
					} catch (Exception e) {Log.d("lnw", "featureList open product fail.");}
				}
			});
			
			return convertView;
		}

		// Shop mode reuses the recycled row when there is one and inflates a new one otherwise.
		View view = convertView;
		if (view == null)
		{
		    int layout = R.layout.featured_list_row;
		    view = inflater.inflate(layout, null);
		}
		
		JSONObject it = (JSONObject)goJSONData;
		JSONObject stat = it.getJSONObject("stat");
		
		String descriptionXtml = "";
		// HTML in the description is reduced to plain text, and a null description becomes an
		// empty string.
		if (!it.isNull("description")) descriptionXtml = Html.fromHtml(it.getString("description")).toString();
		
		MikeUtils.setTextView(view, R.id.shop_title, MikeUtils.unescapeSpecialChar(it.getString("name")), "", true);
		MikeUtils.setTextView(view, R.id.shop_desc, MikeUtils.unescapeSpecialChar(descriptionXtml), "", true);
		MikeUtils.setTextView(view, R.id.create_date, "เปิดเมื่อ " + stat.getString("opendate"));
		MikeUtils.setTextView(view, R.id.view_total, "เข้าชม " + MikeUtils.getCurrencyString(stat.getString("pageviews")) + " ครั้ง");
		
		/** load shop image **/
		final ImageView shopImage = (ImageView)view.findViewById(R.id.shop_image);
		// After layout, the image height is set to 33/51 of its width (510 px wide gives 330), and
		// the listener then removes itself so it runs once.
		shopImage.getViewTreeObserver()
			.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@SuppressWarnings("deprecation")
				@Override
				public void onGlobalLayout() {
					MikeUtils.setSize(shopImage, MikeUtils.defaultValue, shopImage.getWidth() * 33/51);
					MikeUtils.removeOnGlobalLayoutListener(shopImage, this);
				}
			});
		
		String url = it.getString("avatar");
		MikeUtils.loadImageTo(url, shopImage, null);
		
		MikeUtils.setClickEffect(view);
		view.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				try {
					// Builds the shop from jsonData at the row's position rather than from
					// goJSONData.
					ShopData goData = new ShopData(jsonData.getJSONObject(goPosition));
					baseAct.openshop(goData, self.get());
				} catch (Exception e) {
					MikeUtils.mikeHandleError(e, "parse feature list json to open shop error");
				}//try-catch
			}//onClick
		});

		return view;
	}
	/**
	 * Nulling ltview and the other fields makes the pending callbacks above return without
	 * touching views.
	 */
	@Override
    protected void onDestroy(){
        super.onDestroy();
        
        ltview = null;
        headerView = null;
        viewURL = null;
        viewType = null;
        headerImage = null;
        headerText = null;
        
        countries = null;
        searchJsonParser = null;
        mAdapter = null;
        pdialog = null;
        
        jsonData = null;
        categoryStr = null;
        self.clear();
        self = null;
    }
}//class
