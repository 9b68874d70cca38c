/*
 * Shows shops featured per day, newest month first, fetched from the shopmonth API one month at a
 * time. myCallBack handles every response: it sorts the day keys, appends a month header row and
 * then the day entries to shops, and either creates the adapter on the first response or notifies
 * it on later ones. While fewer than five responses have been handled, each one asks loadNextMonth
 * for the month before. Each response is appended when it arrives, so month blocks follow the
 * order the responses come back. getView draws header rows and shop rows in one layout and tags
 * shop rows with their JSON for the item click handler.
 */
package lnw.lnwshoplib;

import android.app.ProgressDialog;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import lnw.lnwshop.datatype.ShopData;
import lnw.lnwshoplib.interfaces.EasyAdapterInterface;
import lnw.lnwshoplib.interfaces.MikeHTTPInterface;

import mike.utils.EasyAdapter;
import mike.utils.MikeUtils;
import mike.utils.mikeHTTP;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tow.utils.LnwOfThedayAdapter;
import tow.utils.TowUtils;

public class FeaturedOfTheDay extends LnwActivity implements EasyAdapterInterface{

	/**
	 * A strong reference to the activity, cleared in onDestroy.
	 */
	FeaturedOfTheDay self;
	PullToRefreshListView listview;
	LinearLayout layout_2;
	
	JSONArray shops;
	
	/**
	 * year and month hold the month most recently requested, not one on screen; loadNextMonth
	 * steps them back.
	 */
	int year;
	int month;
	/**
	 * Counts responses parsed without error; the first five each chain one more month request.
	 */
	int monthload = 0;
	String URL;
	ProgressDialog pd;
	EasyAdapter myAdapter;
	MikeHTTPInterface myCallBack;
	
    public List<HashMap<String, Object>> countries = null;
    public LnwOfThedayAdapter searchJsonParser;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        self = FeaturedOfTheDay.this;
        setContentView(R.layout.featured_of_the_day);

		year = getYear();
		month = getMonth();
		// getMonth is 1-based and not zero-padded, so month 3 becomes ".../3".
		URL = "https://api.lnwshop.com/json/shopmonth/" + year + "/" + month;
		
		pd = MikeUtils.getProgressDialog(self, "loading featured shops...");
		myCallBack = new MikeHTTPInterface(){
			@Override
			public void onResponse(String resp)
			{
				/** pd is null once the activity has been destroyed */
				if(pd == null)
					return;
				
				pd.dismiss();
				// Every response ends a pending pull, whether or not it was started by one.
				listview.onRefreshComplete();
				try
				{
					JSONObject JSONData = new JSONObject(resp);
					JSONArray JSONKey = JSONData.names();
					
					/**
					 * JSONKey can't sort so use List<String> instead
					 */
					List<String> JSONKeyList = new ArrayList<String>();
					// Every key other than "error" is treated as a date key of one day entry.
					for(int i = 0; i < JSONKey.length(); i++){
						if(JSONKey.getString(i).equals("error")) continue;
						JSONKeyList.add(JSONKey.getString(i));
					}
					// Reverse string order puts the newest day first when keys share a fixed-width
					// year-month-day form.
					Collections.sort(JSONKeyList, new Comparator<String>(){
						@Override
						public int compare(String lhs, String rhs) {
							return rhs.toString().compareTo(lhs.toString());
						}//lhs & rhs cannot be null
					});
					
					if(shops == null) shops = new JSONArray();
					
					for(int i = 0; i < JSONKeyList.size(); i++){
						String tmpkey = JSONKeyList.get(i);
						// Only the first key's year and month build the header, so each response
						// is taken as a single month.
						if (i == 0)
						{
							String[] date = tmpkey.split("-");
							JSONObject head = new JSONObject();
							
							// make "เดือน" "ปี" header
							head.put("head", MikeUtils.getThaiMonth(Integer.parseInt(date[1]))
											 + " "
											 + MikeUtils.getThaiYear(Integer.parseInt(date[0])));
							shops.put(head);
						}
						
						JSONObject it = JSONData.getJSONObject(tmpkey);
						// Marks the first day row of each month block with "shadow".
						if (i == 0) it.put("shadow", true);
						shops.put(it);
					}//for
					
					/**
					 * when no data in listview.getAdapter() --> myAdapter not init yet
					 */
					if (listview.getRefreshableView().getAdapter() != null)
					{
						/** new rows were added to shops --> update view **/
						myAdapter.notifyDataSetChanged();
					}//if
					else
					{
						// First response: the adapter is built over shops with this activity as
						// the row builder, and later responses append to the same array.
						myAdapter = new EasyAdapter(self, shops,
								EasyAdapter.AdapterMode.shop_month, self);
						listview.setAdapter(myAdapter);
						listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id)
							{
								// Header rows carry a null tag, so clicks on them are ignored.
								Object tmp = view.getTag();
								if (tmp != null)
								{
									try
									{
										ShopData goData = new ShopData((JSONObject)tmp);
										openShop(goData);
									}
									catch (Exception e){
										MikeUtils.mikeHandleError(e, "feature of the day open shop fail");
									}
								}//if
							}//onItemClick
						});
					}//else
					
					// monthload 0 to 4 each trigger one request, so the chain adds at most five
					// months beyond those requested in onCreate.
					if (monthload < 5)
						self.loadNextMonth();
					monthload++;
				}//try
				catch (Exception e){
					// year and month here are the latest month requested, which may differ from
					// the month whose response failed.
					MikeUtils.mikeHandleError(e, 
							"monthly shop json parse error "
							+ year + " : " + month);
				}//catch
			}//public void OnResponse
		};
		
		new mikeHTTP(myCallBack, (LnwApplication)getApplication())
			.execute(URL);
		// Two requests go out at once on create: the current month from URL and the one before it
		// from loadNextMonth.
		self.loadNextMonth();
		
		listview = (PullToRefreshListView)findViewById(R.id.featured_lnwoftheday_list);
		listview.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		listview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>(){
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				self.loadNextMonth();
			}
		});
	}
    /**
     * Steps back one month from the fields and requests it, e.g. month 5 becomes 4, and month 1
     * becomes month 12 of the previous year; the fields are updated after the request is started.
     */
    public void loadNextMonth(){
    	int presentYear = year;
    	int presentMonth = month;
    	if (presentMonth - 1 > 0){
    		presentMonth--;
    	}
    	else{
    		presentYear--;
    		presentMonth = 12;
    	}
    	String thisURL = "https://api.lnwshop.com/json/shopmonth/" + presentYear + "/" + presentMonth;
		new mikeHTTP(myCallBack, (LnwApplication)getApplication())
			.execute(thisURL);
    	year = presentYear;
    	month = presentMonth;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }
    public int getYear(){
    	Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        return year;
    }
    public int getMonth(){
    	Calendar cal = Calendar.getInstance();
        // Calendar.MONTH counts from 0, so 1 is added to get 1 to 12.
        int month = cal.get(Calendar.MONTH)+1;
        return month;
    }
    public int getDay(){
    	Calendar cal = Calendar.getInstance();
    	int day = cal.get(Calendar.DATE);
        return day;
    }//public int getDay
    
	@Override
	public View getView(int position, View convertView, Object goJSONData,
			LayoutInflater inflater, ViewGroup parent) throws JSONException {
			
			View view = convertView;
			if (view == null)
			{
			    int layout = R.layout.featured_of_the_day_row;
			    view = inflater.inflate(layout, null);
			}
			
			JSONObject JSONData = (JSONObject)goJSONData;
			
			View type1 = view.findViewById(R.id.theday_type1);
			View type2 = view.findViewById(R.id.theday_type2);
			
			// A row with "head" is a month header; otherwise it is a shop row, and visibility of
			// both sub-layouts is reset each time because the view may be recycled.
			if(! JSONData.isNull("head"))
			{
				type1.setVisibility(View.VISIBLE);
				type2.setVisibility(View.GONE);
				
				MikeUtils.setTextView(type1, R.id.theday_text, JSONData.getString("head"));
				
				//header rows have no tag, so item clicks on them are ignored
				view.setTag(null);
			}
			else
			{
				type1.setVisibility(View.GONE);
				type2.setVisibility(View.VISIBLE);
				
				String date = JSONData.getString("date");
				String[] dateSplit = date.split("-");
				
				// The third part of the date is the day; parseInt drops a leading zero, so "07"
				// shows as 7.
				MikeUtils.setTextView(type2, R.id.lnwoftheday_day, Integer.parseInt(dateSplit[2])+"");
				try{
					MikeUtils.setTextView(type2, R.id.lnwoftheday_dayofweek, TowUtils.getDate(date));
				} catch(Exception e){
					MikeUtils.mikeHandleError(e, "parse day of week tao util parse fail");
				}
				
				MikeUtils.setTextView(type2, R.id.viewall_oftheday_shoptitle, MikeUtils.unescapeSpecialChar(JSONData.getString("name")));
				
				if(! JSONData.getString("text").equals("")) {
					type2.findViewById(R.id.viewall_oftheday_shopdesc).setVisibility(View.VISIBLE);
					MikeUtils.setTextView(type2, R.id.viewall_oftheday_shopdesc, MikeUtils.unescapeSpecialChar(JSONData.getString("text")));
				}
				else{
					// The description is hidden when it is empty, and shown again when a recycled row
					// gets a shop that has one.
					type2.findViewById(R.id.viewall_oftheday_shopdesc).setVisibility(View.INVISIBLE);
				}
				
				final ImageView shopImage = (ImageView)type2.findViewById(R.id.shop_image);
				// Before its first layout the image width is 0, so the row is measured to set the
				// height to 13/20 of the measured width, then corrected once after layout, e.g.
				// 400 px wide gives 260.
				if(shopImage.getWidth() == 0)
				{
					MikeUtils.measureView(type2);
					MikeUtils.setSize(shopImage, MikeUtils.defaultValue, shopImage.getMeasuredWidth() * 13 /20);
					
					shopImage.getViewTreeObserver()
						.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
							public void onGlobalLayout() {
								MikeUtils.setSize(shopImage, MikeUtils.defaultValue, shopImage.getWidth() * 13 /20);
								MikeUtils.removeOnGlobalLayoutListener(shopImage, this);
							}
						});
				}
				
				Point screenSize = MikeUtils.getDisplaySize(this);
				// The day-of-week label is a sixth of the screen width wide.
				MikeUtils.setSize((TextView)view.findViewById(R.id.lnwoftheday_dayofweek), screenSize.x / 6, MikeUtils.defaultValue);
				/** load shop avatar **/
				MikeUtils.loadImageTo(JSONData.getString("avatar"), shopImage, null);
				
				// The item click handler reads this tag to build the ShopData.
				view.setTag(JSONData);
			}
			
			return view;
	}//private View getView
	@Override
    protected void onDestroy(){
        super.onDestroy();

        self = null;
        URL = null;
        listview = null;
        layout_2 = null;
        myAdapter = null;
        
        shops = null;
        myCallBack = null;
        
        searchJsonParser = null;
        countries = null;
        if(pd != null) pd.dismiss();
        pd = null;
    }
}//class
