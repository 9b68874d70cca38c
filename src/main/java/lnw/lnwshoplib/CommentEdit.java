/*
 * Screen for writing a forum topic, a forum reply, a product review with a one-to-five star score,
 * or a product discussion, chosen by the "mode" extra. onCreate shows the matching title widget,
 * builds the star row for reviews, and fills in the poster's name and avatar through
 * readProfileData. The "Send" menu item checks the input, builds form fields for the mode, and
 * posts them to a URL ending in "json/" plus the mode. The reply closes the screen on success,
 * opens the login page when the server reports no login, or shows an alert. Pending callbacks
 * check self, which onDestroy nulls, so they do nothing once the screen is gone.
 */
package lnw.lnwshoplib;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.util.Pair;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import lnw.lnwshop.datatype.ShopData;
import lnw.lnwshoplib.interfaces.BooleanCall;
import lnw.lnwshoplib.interfaces.MikeHTTPInterface;

import mike.utils.MikeHub;
import mike.utils.MikeUtils;
import mike.utils.MyAnalyticAction;
import mike.utils.MyAnalyticCategory;
import mike.utils.MyAnalyticHelper;
import mike.utils.mikeHTTP;

import org.json.JSONObject;

public class CommentEdit extends LnwActivity {
	LinearLayout commentEditLinear;
	TextView text_title;
	String title;
	/**
	 * Callbacks use this to reach the activity; a null value means onDestroy has already run.
	 */
	WeakReference<CommentEdit> self;
	View myLayout;
	String myMode;
	String topic_id;
	ShopData shopData = null;
	ProgressDialog dialog;
	boolean isKeyboardOpen = false;
	/**
	 * Star score from 1 to 5 set by tapping a star; 0 means no star was tapped yet, which blocks a
	 * review from being sent.
	 */
	int reviewPoint = 0;
	LnwApplication lnwapp = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		self = new WeakReference<CommentEdit>(this);
		setContentView(R.layout.comment_edit);
		
		text_title = (TextView) findViewById(R.id.title_comment);

		Intent intent = getIntent();
		title = intent.getStringExtra("title");
		if (title != null) {
			text_title.setText(title);
		}

		myMode = intent.getStringExtra("mode");
		topic_id = intent.getStringExtra("topicID");

		View topic_title = findViewById(R.id.topic_title);
		View topic_title_input = findViewById(R.id.topic_title_input);
		View topic_title_rate = findViewById(R.id.topic_title_rate);
		{	//hide all layout
			topic_title.setVisibility(View.INVISIBLE);
			topic_title_input.setVisibility(View.INVISIBLE);
			topic_title_rate.setVisibility(View.INVISIBLE);
		}
		View post_text = findViewById(R.id.post_text);
		Point screenSize = MikeUtils.getDisplaySize(this);
		myLayout = findViewById(R.id.commentEditLinear);
		
		View starHolderText = findViewById(R.id.star_holder_text);
		

		// A missing or empty mode only shows a toast, so the screen stays open with every title
		// widget hidden.
		if(myMode == null || myMode.equals("")){
			Toast.makeText(this, "cannot open ", Toast.LENGTH_SHORT).show();
		}else if(myMode.equals("topic_new")){
			setTitle("ตั้งกระทู้");
			topic_title_input.setVisibility(View.VISIBLE);
			topic_title = topic_title_input;
			showTitleTitle();
		}else if(myMode.equals("topic_reply")){
			setTitle("ตอบกระทู้");
			topic_title.setVisibility(View.VISIBLE);
			
		}
		else if(myMode.equals("review_submit")){
			setTitle(title);
			topic_title_rate.setVisibility(View.VISIBLE);
			topic_title = topic_title_rate;
			
			
			// set star size;
			Point starSize = MikeUtils.getSizeFromResource(R.drawable.post_star, getResources());
			// Each star is one sixteenth of the screen width, and its height keeps the drawable's
			// aspect ratio: with a 1080 px screen and a 40x38 drawable, width is 67 and height is
			// 38*67/40 = 63.
			int starWidth = screenSize.x / 16;
			int starHeight = starSize.y*starWidth/starSize.x;
			final int[] starIDs = {R.id.star1, R.id.star2, R.id.star3, R.id.star4, R.id.star5}; 

			for(int I=0; I<starIDs.length; I++){
				View thisStar = findViewById(starIDs[I]);
				MikeUtils.setSize(thisStar, starWidth, starHeight);
				// The tag holds the star's index from 0 to 4, which the click handler turns into
				// the score.
				thisStar.setTag(I);
				thisStar.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View star) {
						((ImageView)star).setImageResource(R.drawable.post_star_selected);
						// Score is the tapped index plus one: tapping the third star (tag 2) gives
						// 3, lights stars 0 to 2 and resets stars 3 and 4.
						reviewPoint = (Integer)star.getTag();
						reviewPoint++;

						for(int I=(Integer)star.getTag(); I>=0; I--){
							ImageView leftStar = (ImageView) ((View)star.getParent()).findViewById(starIDs[I]);
							leftStar.setImageResource(R.drawable.post_star_selected);
						}
						for(int I=(Integer)star.getTag()+1; I<starIDs.length; I++){
							ImageView rightStar = (ImageView) ((View)star.getParent()).findViewById(starIDs[I]);
							rightStar.setImageResource(R.drawable.post_star);
						}
						// hide text 
						starHolderText.setVisibility(View.INVISIBLE);
					}
				});
			}
			// set star margin
			int margin = (screenSize.x-(starIDs.length*starWidth))/(starIDs.length+1);
			// The margin splits the width left over by the five stars into six equal gaps: (1080 -
			// 5*67) / 6 = 124 px; the outer stars get it on the side facing the middle star, which
			// gets none.
			MikeUtils.setMargin(findViewById(starIDs[0]), new int[]{0,0,margin,0});
			MikeUtils.setMargin(findViewById(starIDs[1]), new int[]{0,0,margin,0});
			MikeUtils.setMargin(findViewById(starIDs[3]), new int[]{margin,0,0,0});
			MikeUtils.setMargin(findViewById(starIDs[4]), new int[]{margin,0,0,0});

			
			
			{	// show star background at second layer
				// An extra full-width view is added to the title frame, as tall as the star row's
				// top margin, and tagged so the layout listener can find it again.
				final View starLayout = myLayout.findViewById(R.id.topic_title_rate);
					final View second_star_bg = new View(myLayout.getContext());
					((ViewGroup) findViewById(R.id.topic_title_frame)).addView(second_star_bg);
					second_star_bg.setTag("starBG2");
					int viewHeight = ((ViewGroup.MarginLayoutParams) starLayout.getLayoutParams()).topMargin;
					ViewGroup.LayoutParams layoutParams = second_star_bg.getLayoutParams();
					layoutParams.height = viewHeight;
					layoutParams.width = screenSize.x;
					second_star_bg.setLayoutParams(layoutParams);
					// The tiled backgrounds are set only once the first layout pass is done, and
					// the listener removes itself so this runs a single time.
					starLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

						@SuppressWarnings("deprecation")
						@Override
						public void onGlobalLayout() {
							View starLayoutNow = myLayout.findViewById(R.id.topic_title_rate);
							MikeUtils.setTileBackgroundX(starLayoutNow, (BitmapDrawable) getResources().getDrawable(R.drawable.post_star_bg2));								
							View second_star_bgNow = myLayout.findViewWithTag("starBG2");
							MikeUtils.setTileBackgroundX(second_star_bgNow, (BitmapDrawable) getResources().getDrawable(R.drawable.post_star_bg));								
							MikeUtils.removeOnGlobalLayoutListener(starLayoutNow, this);
						}
					});
			}
			
			myLayout.setBackgroundColor(0xfff2f4f6);
		}
		else if(myMode.equals("discuss_submit")){
			setTitle(title);
			topic_title_input.setVisibility(View.VISIBLE);
			topic_title = topic_title_input;
			showTitleTitle();
		}
		
		// Without ShopData the post goes to the fixed API host; with it the post goes to the
		// shop's own API and carries the poster's name and email.
		shopData = (ShopData) MikeUtils.getNewResource(getIntent(), ShopData.class.toString());
		
		//topic_title change: size the title frame down to the bottom of the shown title view
		final int currentID = topic_title.getId();
		// The id is captured now because topic_title points at whichever widget the mode branch
		// chose; the listener waits for layout so getBottom() has a real value.
		starHolderText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				
				ViewGroup topic_title_frame = (ViewGroup) CommentEdit.this.findViewById(R.id.topic_title_frame);
				View imReady = myLayout.findViewById(currentID);
				MikeUtils.setSize(topic_title_frame, MikeUtils.defaultValue, imReady.getBottom());	
				MikeUtils.removeOnGlobalLayoutListener(starHolderText, this);
			}
		});
		
		readProfileData();
	}
	private void showTitleTitle(){
		ViewGroup topic_title_frame = (ViewGroup) findViewById(R.id.topic_title_frame);
		topic_title_frame.setBackgroundResource(R.drawable.rounded_background);
		TextView t = (TextView) findViewById(R.id.topic_title_title);
		t.setVisibility(View.VISIBLE);
	}
	/**
	 * Uses the cached user data at once if it exists; otherwise it starts an asynchronous profile
	 * load and fills the name and avatar in the callback. Without the application object the
	 * screen closes.
	 */
	private void readProfileData(){
		lnwapp = (LnwApplication) this.getApplication();
		if(lnwapp!=null){
			ImageView pic = (ImageView) myLayout.findViewById(R.id.imageView1);
			if(lnwapp.userData != null){
				MikeUtils.setTextView(myLayout, R.id.post_name, lnwapp.userData.name);
				lnwapp.userData.setAvatarTo(pic);
			}else{
				MikeUtils.loadUserProfile(this, new BooleanCall() {

					@Override
					public void CallBack(boolean done) {
						// onDestroy has nulled self, lnwapp and myLayout when the screen was left first
						if (done && self != null) {
							MikeUtils.setTextView(myLayout, R.id.post_name, lnwapp.userData.name);
							ImageView pic = (ImageView) myLayout.findViewById(R.id.imageView1);
							lnwapp.userData.setAvatarTo(pic);
							Toast.makeText(self.get(), "loading user data success", Toast.LENGTH_SHORT).show();
						}
					}
				});
				Toast.makeText(this, "loading user data start", Toast.LENGTH_SHORT).show();
			}
		}else{
			Toast.makeText(this, "Load user data fail", Toast.LENGTH_SHORT).show();
			finish();
		}
	}
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
        menu.add("Send").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	if(item.getTitle().equals("Send")){
    		EditText postText = (EditText) myLayout.findViewById(R.id.post_text);
    		
    		// Blank or whitespace-only text stops the send before the progress dialog is created.
    		if(postText.getText() == null || postText.getText().toString().trim().isEmpty()){
    			Toast.makeText(this, "กรุณากรอกรายละเอียดก่อน กดส่ง", Toast.LENGTH_SHORT).show();
    			return false;
    		}
    		List<Pair<String, String>> sendData = new ArrayList<Pair<String,String>>();
			// The progress dialog is created before the parameters are built. It is dismissed at the
			// end of onResponse, or when a missing title or score stops the post.
			dialog = MikeUtils.getProgressDialog(this, "sending post data...");
    		// Each mode adds its own field names; a mode that matches none of these adds nothing,
    		// and the request is still sent.
    		try{
    			if(myMode.equals("topic_reply")){
    				if(shopData == null){
    					sendData.add(new Pair<String, String>("topic_id", topic_id));
    					sendData.add(new Pair<String, String>("post_text", postText.getText().toString()));
    				}else{
    					sendData.add(new Pair<String, String>("topic_id", topic_id));
    					sendData.add(new Pair<String, String>("post_text", postText.getText().toString()));
    					sendData.add(new Pair<String, String>("poster_name", lnwapp.userData.name));
    					sendData.add(new Pair<String, String>("poster_email", lnwapp.userData.email));
    				}    				
    				MyAnalyticHelper.doTrack("ตอบกลับ post", MyAnalyticAction.click, MyAnalyticCategory.webboard, getApplication());
    			}else if(myMode.equals("topic_new")){
    				View postTitle = myLayout.findViewById(R.id.topic_title_input);
    				if(((EditText)postTitle).getText().toString().trim().isEmpty()){
    					Toast.makeText(this, "กรุณาใส่ชื่อเรื่อง", Toast.LENGTH_SHORT).show();
    					MikeUtils.dismissProgressDialog(dialog);
    					return false;
    				}else{
    					// Only the call without ShopData sends forum_id; the shop variant sends
    					// the title, text and poster details instead.
    					if(shopData == null){
    						sendData.add(new Pair<String, String>("forum_id", topic_id));
    						sendData.add(new Pair<String, String>("topic_title", ((EditText)postTitle).getText().toString()));
    						sendData.add(new Pair<String, String>("post_text", postText.getText().toString()));
    					}else{
    						sendData.add(new Pair<String, String>("topic_title", ((EditText)postTitle).getText().toString()));
    						sendData.add(new Pair<String, String>("post_text", postText.getText().toString()));
    						sendData.add(new Pair<String, String>("poster_name", lnwapp.userData.name));
        					sendData.add(new Pair<String, String>("poster_email", lnwapp.userData.email));
    					}
    				}
    				MyAnalyticHelper.doTrack("สร้างหัวข้อใหม่", MyAnalyticAction.click, MyAnalyticCategory.webboard, getApplication());
    			}else if(myMode.equals("review_submit")){
    				// A zero score (no star tapped) stops the post before anything is sent.
    				if(reviewPoint==0){
    					Toast.makeText(this, "Review Required", Toast.LENGTH_SHORT).show();
    					MikeUtils.dismissProgressDialog(dialog);
    					return false;
    				}
    				sendData.add(new Pair<String, String>("product_id", topic_id));
    				sendData.add(new Pair<String, String>("review", postText.getText().toString()));
    				sendData.add(new Pair<String, String>("score", ""+reviewPoint));
    				MyAnalyticHelper.doTrack("รีวิวสินค้า", MyAnalyticAction.click, MyAnalyticCategory.product, getApplication());
    			}else if(myMode.equals("discuss_submit")){
    				EditText postTitle = (EditText) myLayout.findViewById(R.id.topic_title_input);
    				
    				sendData.add(new Pair<String, String>("product_id", topic_id));
					sendData.add(new Pair<String, String>("subject", postTitle.getText().toString()));
					sendData.add(new Pair<String, String>("message", postText.getText().toString()));
    				MyAnalyticHelper.doTrack("วิจารณ์สินค้า", MyAnalyticAction.click, MyAnalyticCategory.product, getApplication());
    			}
    		}catch(Exception e){
    			MikeUtils.mikeHandleError(e, "commentEdit.encode params");
    		}
			String fullLink ;    		
			if(shopData == null){
				fullLink = "https://api.shop.example/json/" + myMode;
			}else{
				//Slash equalizer
				String slash = (shopData.shopDomain.charAt(shopData.shopDomain.length()-1)=='/'?"":"/");
				// No slash is added when shopDomain already ends with one: a domain ending in "/"
				// gives "...json/mode", any other gives ".../json/mode".
				fullLink = MikeUtils.getNewApiURL(shopData)+ slash+"json/" + myMode;
			}
			// The cookie string with a time value is added as the query string after the mode
			// path.
			fullLink += "?" + MikeUtils.getCookieWithTime(lnwapp);
    		new mikeHTTP(sendData, new MikeHTTPInterface() {
    			
    			@Override
    			public void onResponse(String result) {
    				// Stops early once onDestroy has cleared self, so a late reply does not touch
    				// a closed screen.
    				if(self==null)return;
    				try{
    					JSONObject obj = new JSONObject(result);
    					// error 0 means success; otherwise login 0 sends the user to log in, and
    					// any other reply shows error_key, or a fixed message when that key is
    					// absent or null.
    					if(obj.getInt("error") == 0){
    			    		Toast.makeText(self.get(), "Post Success", Toast.LENGTH_SHORT).show();
    			    		setResult(RESULT_OK);
    			    		self.get().finish();
    			    	}else if(obj.getInt("login")==0){
    			    		MikeHub.openLoginPage(self.get());
    			    	}else{
    			    		Log.d("lnw", "post error : "+result);
    			    		if(!obj.isNull("error_key")){
    			    			MikeUtils.showAlert(new AlertDialog.Builder(self.get())
    			    			.setTitle("การรีวิวผิดพลาด")
    			                .setMessage(obj.getString("error_key"))
    			                .create());
    			    		}else{
    			    			MikeUtils.showAlert(new AlertDialog.Builder(self.get())
    			    					.setTitle("การรีวิวผิดพลาด")
    			                        .setMessage("ไม่ทราบสาเหตุ")
    			    					.create());
    			    		}
    			    	}
    				}catch(Exception e){
    					MikeUtils.mikeHandleError(e, "comment edit : send post fail [mode:"+myMode+"]");
    				}
    				// Runs after both the handled reply and any parse exception, so the dialog is
    				// closed either way.
    				MikeUtils.dismissProgressDialog(dialog);
    			}
    		}).execute(fullLink);
    	}
		return super.onOptionsItemSelected(item);
    }
    @SuppressWarnings("deprecation")
	@Override
    protected void onDestroy() {
    	super.onDestroy();
    	commentEditLinear = null;
    	text_title = null;
    	title = null;
    	// Clearing and nulling self makes pending profile-load and post callbacks return without
    	// touching the views.
    	self.clear();
    	self = null;
    	myLayout = null;
    	myMode = null;
    	topic_id = null;
    	shopData = null;
    	dialog = null;
    	lnwapp = null;
    }
}
