/*
 * Builds a scrollable contact page for a shop, in which a vertical LinearLayout inside a
 * ScrollView receives one row per available contact channel. If the passed ShopData has no shop
 * name, the shop info JSON is fetched first and ShopData is rebuilt from it before initMainView
 * builds the rows; otherwise the rows are built at once. Phone, email, address, Facebook, Twitter
 * and Line rows appear only when their data is present, and a message row is always appended last.
 * Each row's click handler records an analytics event and then opens the matching dialer, mail,
 * map, social page or message screen. onDestroy nulls the fields that a late HTTP callback checks.
 */
package lnw.lnwshoplib;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import lnw.lnwshop.datatype.ShopData;
import lnw.lnwshoplib.interfaces.MikeHTTPInterface;

import mike.utils.MikeSocial;
import mike.utils.MikeUtils;
import mike.utils.MyAnalyticAction;
import mike.utils.MyAnalyticCategory;
import mike.utils.MyAnalyticHelper;
import mike.utils.mikeHTTP;

import org.json.JSONObject;

public class ShopContactView extends LnwActivity 
{

	ShopData shopData;
	
	LinearLayout mainView;
	int padding = 6;
	int margin = 12;
	
	ProgressDialog pd;
	WeakReference<ShopContactView> self;
	ScrollView coverView;
	
	@Override
	protected void onCreate(Bundle saveInstanceState)
	{
		super.onCreate(saveInstanceState);
		self = new WeakReference<ShopContactView>(this);
		// The containers are created with the application context, while each row later comes from
		// the activity's layout inflater.
		coverView = new ScrollView(getApplicationContext());
		mainView = new LinearLayout(getApplicationContext());
		mainView.setOrientation(LinearLayout.VERTICAL);
		coverView.addView(mainView);
		setContentView(coverView);
		coverView.setBackgroundColor(getResources().getColor(R.color.lowGray));

		shopData = (ShopData) MikeUtils.getNewResource(getIntent(), ShopData.class.toString());

		// A null shop name is taken to mean the ShopData carries too little for this page, so the
		// full shop info is loaded before rows are built.
		if(shopData.shopName == null)
		{
			pd = MikeUtils.getProgressDialog(this, "loading...");
			MikeHTTPInterface shopInfoInterface = new MikeHTTPInterface() 
			{
				@Override
				public void onResponse(String jsonResponse)
				{
					if(pd != null)
					{
						pd.dismiss();
					}
					// mainView is null after onDestroy, so a reply arriving later builds nothing;
					// a null response likewise skips building.
					if(jsonResponse != null && mainView != null)
					{
						try 
						{
							JSONObject jdata = new JSONObject(jsonResponse);
						
							shopData = new ShopData(jdata);
						} 
						catch (Exception e) 
						{
							MikeUtils.mikeHandleError(e, "shop contact view : read shop data fail");
						}

						// initMainView runs even when parsing failed, in which case the rows come
						// from the ShopData that was passed in.
						initMainView();
					}
				}
			};
			
			mikeHTTP my_http = new mikeHTTP(shopInfoInterface, (LnwApplication) getApplication());
			my_http.execute(MikeUtils.getNewApiURL(shopData) + "/json/shopinfo");

		} else
		{
			
			initMainView();
		}
	}
	
	private void initMainView() 
	{
		// 2. contact section
		 ViewGroup callRow = (ViewGroup)getLayoutInflater().inflate(R.layout.shop_contact_row, null);
		 
		 
		 if(shopData.shopMobile  != null)
		 {
			 // ...1 contact
			MikeUtils.setTextView(callRow, R.id.contact_title, "Call : ");
			
			LinearLayout callDetail = (LinearLayout) callRow.findViewById(R.id.contact_titles);
			
			TextView callDetailTV = new TextView(callRow.getContext());
			callDetailTV.setText(shopData.shopMobile);
			callDetail.addView(callDetailTV);
			
			MikeUtils.setImageView(callRow, R.id.contact_image, BitmapFactory.decodeResource(getResources(), R.drawable.contact_phone));
			setRowView(callRow);
			
			MikeUtils.setClickEffect(callRow);
			// Every click handler here records an analytics event with a Thai action label before
			// opening anything, so tracking happens even if the open step fails.
			callRow.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) 
				{
					// call this shop
					MyAnalyticHelper.doTrack("โทรหาร้าน", MyAnalyticAction.click, MyAnalyticCategory.shop, getApplication());
					MikeSocial.callPhone(shopData.shopMobile, self.get());
				}
			});
		 }
		 
		 if(shopData.shopEmail  != null)
		 {
			 // ...2 email
			 ViewGroup emailRow = (ViewGroup)getLayoutInflater().inflate(R.layout.shop_contact_row, null);
			 MikeUtils.setTextView(emailRow, R.id.contact_title, "Email :");
			 
			 LinearLayout emailDetail = (LinearLayout) emailRow.findViewById(R.id.contact_titles);
			 TextView emailDetailTV = new TextView(emailRow.getContext());
			 emailDetail.addView(emailDetailTV);
			 
			 emailDetailTV.setText(shopData.shopEmail);
			 
			 MikeUtils.setImageView(emailRow, R.id.contact_image, BitmapFactory.decodeResource(getResources(), R.drawable.contact_email));
			 setRowView(emailRow);
			 
			 MikeUtils.setClickEffect(emailRow);
			 emailRow.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) 
				{
					// send mail to shop
					MyAnalyticHelper.doTrack("ส่งอีเมล์หาร้าน", MyAnalyticAction.click, MyAnalyticCategory.shop, getApplication());
					// Only the first comma-separated entry is used, so a field holding two
					// addresses sends mail to the first.
					String email = shopData.shopEmail.split(",")[0];
					MikeSocial.openEmail(email, "จาก lnwshop android app", "ถึงร้าน " + shopData.getShopName(), self.get());
				}
			});
		}
		
		 
		// A JSON failure in the address or social sections stops the rest of this block, so later
		// social rows are skipped, but the message row after the catch is still added.
		try {
			if(shopData.shopAddresses != null)
			{
				// ... 3 address
				 ViewGroup locationRow = (ViewGroup)getLayoutInflater().inflate(R.layout.shop_contact_row, null);

				 MikeUtils.setTextView(locationRow, R.id.contact_title, "Maps : ");
				 
			
					
				 LinearLayout locationDetail = (LinearLayout) locationRow.findViewById(R.id.contact_titles);
				 TextView locationDetailTV = new TextView(locationRow.getContext());
				 locationDetail.addView(locationDetailTV);

					
					// Only the first entry's address text is shown; an empty text is replaced by a
					// Thai placeholder, and Html.fromHtml strips any markup before display.
					String addr = shopData.shopAddresses.getJSONObject(0).getString("address");
					if(addr == null || addr.equals("")) {
						addr = "ไม่มีชื่อสถานที่";
					}
					locationDetailTV.setText(Html.fromHtml(addr).toString());
				 
				
				 MikeUtils.setImageView(locationRow, R.id.contact_image, BitmapFactory.decodeResource(getResources(), R.drawable.contact_map));
				 setRowView(locationRow);
				 
				 MikeUtils.setClickEffect(locationRow);
				 locationRow.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) 
					{
						// open map
						MyAnalyticHelper.doTrack("เปิดแผนที่ร้าน", MyAnalyticAction.click, MyAnalyticCategory.shop, getApplication());
						// The map gets the whole address array, not just the first entry shown in
						// the row.
						MikeSocial.openMap(shopData.shopAddresses, self.get(), shopData.getShopName());
					}
				});
			}
			
			 
			// ... 4 social
			if(shopData.shopSocial != null)
			{
				// isNull is true both for an absent key and for a JSON null, so either hides the
				// row.
				if(!shopData.shopSocial.isNull("facebook"))
				{
					 ViewGroup facebookRow = (ViewGroup)getLayoutInflater().inflate(R.layout.shop_contact_row, null);
					 MikeUtils.setTextView(facebookRow, R.id.contact_title, "Facebook :");
					 
					 LinearLayout facebookDetail = (LinearLayout) facebookRow.findViewById(R.id.contact_titles);
					 TextView facebookDetailTV = new TextView(facebookRow.getContext());
					 facebookDetail.addView(facebookDetailTV);

					 
					 // The displayed text is the raw social value, the same one passed to the open
					 // call on click.
					 facebookDetailTV.setText(shopData.shopSocial.getString("facebook"));

					 
					 MikeUtils.setImageView(facebookRow, R.id.contact_image, BitmapFactory.decodeResource(getResources(), R.drawable.contact_facebook));
					 setRowView(facebookRow);
					 
					 MikeUtils.setClickEffect(facebookRow);
					 facebookRow.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) 
						{
							// open facebook page
							MyAnalyticHelper.doTrack("เข้า Facebook ร้าน", MyAnalyticAction.openSocial, MyAnalyticCategory.shop, getApplication());
							try {
								MikeSocial.openFacebookPage(shopData.shopSocial.getString("facebook"), self.get());
							} catch (Exception e) {
								MikeUtils.mikeHandleError(e);
							}
						}
					});		 
					
				}
				
				if(!shopData.shopSocial.isNull("twitter"))
				{
					// open twitter page
					 ViewGroup twitterRow = (ViewGroup)getLayoutInflater().inflate(R.layout.shop_contact_row, null);
					 MikeUtils.setTextView(twitterRow, R.id.contact_title, "Twitter :");
					 
					 LinearLayout twitterDetail = (LinearLayout) twitterRow.findViewById(R.id.contact_titles);
					 TextView twitterDetailTV = new TextView(twitterRow.getContext());
					 twitterDetail.addView(twitterDetailTV);

					 twitterDetailTV.setText(shopData.shopSocial.getString("twitter"));
					 
					 MikeUtils.setImageView(twitterRow, R.id.contact_image, BitmapFactory.decodeResource(getResources(), R.drawable.contact_twitter));
					 setRowView(twitterRow);
					 
					 MikeUtils.setClickEffect(twitterRow);
					 twitterRow.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) 
						{
							// open twitter page
							MyAnalyticHelper.doTrack("เข้า twitter ร้าน", MyAnalyticAction.openSocial, MyAnalyticCategory.shop, getApplication());
							try {
								MikeSocial.openTwitterPage(shopData.shopSocial.getString("twitter"), self.get());
							} catch (Exception e) {
								MikeUtils.mikeHandleError(e);
							}
						}
					});		 
				}
				
				if(!shopData.shopSocial.isNull("line"))
				{
					// open line page
					 ViewGroup lineRow = (ViewGroup)getLayoutInflater().inflate(R.layout.shop_contact_row, null);
					 MikeUtils.setTextView(lineRow, R.id.contact_title, "Line :");
					 
					 LinearLayout lineDetail = (LinearLayout) lineRow.findViewById(R.id.contact_titles);
					 TextView lineDetailTV = new TextView(lineRow.getContext());
					 lineDetail.addView(lineDetailTV);

					 lineDetailTV.setText(shopData.shopSocial.getString("line"));
					 
					 MikeUtils.setImageView(lineRow, R.id.contact_image, BitmapFactory.decodeResource(getResources(), R.drawable.contact_line));
					 setRowView(lineRow);
					 
					 MikeUtils.setClickEffect(lineRow);
					 lineRow.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) 
						{
							if(ShopContactView.this == null) return;
							
							MyAnalyticHelper.doTrack("เข้า Line ร้าน", MyAnalyticAction.openSocial, MyAnalyticCategory.shop, getApplication());
							try {
								String lineId = shopData.shopSocial.getString("line");
								// Line ids without an @ get a ~ before them in the profile path,
								// e.g. shop123 becomes ~shop123, while ids containing @ or an
								// empty id are appended unchanged.
								String uri = "https://line.me/ti/p/" + lineId;
								
								if(lineId.length() > 0 && !lineId.contains("@")) {
									uri = "https://line.me/ti/p/~" + lineId;
								}
								Intent i = new Intent(Intent.ACTION_VIEW);
								i.setData(Uri.parse(uri));
								startActivity(i);
								
							} catch (Exception e) {
								MikeUtils.mikeHandleError(e);
							}
						}
					});		 
				}
			}
			
		} catch (Exception e) {
			MikeUtils.mikeHandleError(e, "shop message . read shopdata social fail");
		}
		
		 
		 // The message row is added directly to mainView rather than through setRowView, so it
		 // gets no bottom margin and appears for every shop.
		 ViewGroup messageRow = (ViewGroup)getLayoutInflater().inflate(R.layout.shop_contact_row, null);
		 MikeUtils.setTextView(messageRow, R.id.contact_title, "Message :");
		 
		 LinearLayout messageDetail = (LinearLayout) messageRow.findViewById(R.id.contact_titles);
		 TextView messageDetailTV = new TextView(messageRow.getContext());
		 messageDetail.addView(messageDetailTV);
		 messageDetailTV.setText("ส่งข้อความถึงร้าน");
		 
		 MikeUtils.setImageView(messageRow, R.id.contact_image, BitmapFactory.decodeResource(getResources(), R.drawable.contact_message));
		 mainView.addView(messageRow);
		 
		 MikeUtils.setClickEffect(messageRow);
		 messageRow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) 
			{
				// open shop message view
				MyAnalyticHelper.doTrack("ส่งข้อความถึงร้าน", MyAnalyticAction.click, MyAnalyticCategory.shop, getApplication());
				openShopMessage();
			}
		});
	}
	
	/**
	 * Looks up the launch intent for a package and starts it, returning false when the package has
	 * no launcher entry or starting it throws, and true otherwise.
	 */
	private boolean openApp(Context context, String packageName) {
	    PackageManager manager = context.getPackageManager();
	    try {
	        Intent i = manager.getLaunchIntentForPackage(packageName);
	        if (i == null) {
	            return false;
	        }
	        i.addCategory(Intent.CATEGORY_LAUNCHER);
	        context.startActivity(i);
	        return true;
	    } catch (Exception e) {
	        return false;
	    }
	}
	
	boolean isFirstRow = true;
	/**
	 * Appends a row and gives it a 2dp margin in the last slot of the margin array; isFirstRow is
	 * only cleared on the first call and changes nothing else.
	 */
	private void setRowView(View v)
	{
		mainView.addView(v);
	
		
		MikeUtils.setMargin(v, new int[] { 0, 0, 0, MikeUtils.convertDip2Pixels(this, 2) });

		if(isFirstRow)
		{
			
			isFirstRow = false;
		}

	}
	
	private void openShopMessage()
	{
		// 1. put shopData into Intent extra
		Intent msgIntent = new Intent(self.get(), ShopMessageView.class);
		// The shop data travels under the ShopData class key, and the type extra marks the message
		// as addressed to a shop.
		MikeUtils.setNewResource(ShopData.class.toString(), shopData, msgIntent);

		msgIntent.putExtra("type", "shop");
		startActivity(msgIntent);
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		// Dismissing the progress dialog here keeps a pending load from leaving a dialog attached
		// to a destroyed activity; the nulled fields then make the HTTP callback skip its work.
		if(pd != null)
		{
			pd.dismiss();
		}
		pd = null;
		coverView = null;
		mainView = null;
		shopData = null;
		self.clear();
		self = null;
	}
}
