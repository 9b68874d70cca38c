/*
 * Shows one forum topic and its comments, one page of 20 at a time. The topic id, title, reply
 * count and pin state come from the launching intent. Each page URL is built by getURLString and
 * fetched by loadComments, whose response callback fills the header views, recomputes the page
 * count and binds the posts to an EasyAdapter that calls back into getView for each row. The
 * fields currentCommentPage and totalCommentPage, shared by the previous/next handlers and the
 * response callback, drive which buttons show.
 */
package lnw.lnwshoplib;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import lnw.lnwshop.datatype.ShopData;
import lnw.lnwshoplib.datatype.ZeroType;
import lnw.lnwshoplib.interfaces.EasyAdapterInterface;
import lnw.lnwshoplib.interfaces.MikeHTTPInterface;

import mike.utils.BackService;
import mike.utils.EasyAdapter;
import mike.utils.MikeHub;
import mike.utils.MikeUtils;
import mike.utils.mikeHTTP;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tow.utils.TowUtils;

/**
 * Acts as the EasyAdapterInterface for its own comment list, so the adapter built in loadComments
 * renders rows through getView here.
 */
public class TopicAndComment extends LnwActivity implements EasyAdapterInterface {
	

	/**
	 * Weak handle to this activity, passed to listeners, the adapter and helpers instead of a
	 * strong reference; onDestroy clears it.
	 */
	WeakReference<TopicAndComment> self;
	
	private ListView listview;
	
	public String id_2 = "";
	public double pagee = 1;
	private int currentCommentPage = 1;
	/**
	 * Set in onCreate from the intent's reply count, then overwritten after each response from the
	 * server's reply count.
	 */
	private int totalCommentPage;
	public int commentPosition = 0;
	
	// header section
	public View headerView;
	
	// footer section
	public View footerView;

	public String title;

	public String url;
	public Bitmap image;


	public ProgressDialog pdialog;
	public EasyAdapter mAdapter;

	ShopData shopData = null;
	// Query section
	int pageSize = 20;
	/**
	 * Stays -1 until onCreate parses the intent extra.
	 */
	int reply_count = -1;

	// content section
	public JSONArray comment;
	private View pageFrame;
	private ImageButton nextBtn;
	private ImageButton preBtn;
	
	public WebView wv;
	public TextView pageBtn;
	public TextView commentNo;
	public TextView postDate;
	public TextView postPerson;
	public Boolean isPin;
	public ImageView pinImg;
	
	/**
	 * True only until the first successful response, so the auto-scroll to the comments runs on
	 * later page loads and not on the first.
	 */
	boolean isStartLoad = true;
	
	/**
	 * The header and footer must be added before setAdapter runs in loadComments, because the list
	 * needs them before it gets an adapter.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		self = new WeakReference<TopicAndComment>(this);
		setContentView(R.layout.topic_and_comment_view);
		
		// loads
		listview = (ListView) findViewById(R.id.comment_list);
		headerView = View.inflate(this, R.layout.topic_and_comment_header, null);
		listview.addHeaderView(headerView);
		footerView = View.inflate(this, R.layout.topic_and_comment_footer, null);
		listview.addFooterView(footerView);
		
		setFooterButtonSize();
		
		pageFrame = findViewById(R.id.topic_comment_page_frame);
		preBtn = (ImageButton) pageFrame.findViewById(R.id.PreButton);
		nextBtn = (ImageButton) pageFrame.findViewById(R.id.NextButton);
		pageBtn = (TextView) pageFrame.findViewById(R.id.pageShowBtn);
		wv = (WebView) headerView.findViewById(R.id.webView);
		postPerson = (TextView) headerView.findViewById(R.id.postPerson);
		postDate = (TextView) headerView.findViewById(R.id.postDate);
		commentNo = (TextView) headerView.findViewById(R.id.comment_number);
		pinImg = (ImageView) headerView.findViewById(R.id.pin_image);
		
		// loads shopData if has
		shopData = (ShopData) MikeUtils.getNewResource(getIntent(), ShopData.class.toString());

		// Setups variables from intent 
		Intent intent = getIntent();
		id_2 = intent.getStringExtra("topic_id");
		title = intent.getStringExtra("topic_title");
		TextView topicTopTitle = (TextView) headerView.findViewById(R.id.textview1);
		topicTopTitle.setText(title);
		setTitle(title);
		// The "topic_replies" extra must be a decimal integer string, otherwise Integer.valueOf
		// throws; "isPin" must be non-null for the equals calls below.
		reply_count = Integer.valueOf(intent.getStringExtra("topic_replies"));
		String pinStatus = intent.getStringExtra("isPin");
		// The pin icon stays visible for any status other than "unpin" or "suggest".
		if(pinStatus.equals("unpin") || pinStatus.equals("suggest")){
			pinImg.setVisibility(View.GONE);
		}
		
		// Loads first page load
		totalCommentPage = (reply_count % pageSize != 0) ? (reply_count / pageSize + 1) : (reply_count / pageSize);
		
		String url = getURLString();
		loadComments(url);
		
		MikeUtils.setClickEffect(footerView);
		
		footerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramView) {
				openCommentEdit();
			}
		});
		
		MikeUtils.setClickEffect(preBtn);
		preBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramView) {
				// The counter is changed and the label set before the request, so the label shows
				// the new page even while it loads.
				if (currentCommentPage > 0) {
					--currentCommentPage;
					pageBtn.setText("pages " + currentCommentPage + " of " + totalCommentPage);
					String url = getURLString();
					loadComments(url);
				}
			}
		});

		MikeUtils.setClickEffect(nextBtn);
		nextBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramView) {
				++currentCommentPage;
				pageBtn.setText("pages " + currentCommentPage + " of " + totalCommentPage);
				String url = getURLString();
				loadComments(url);
			}
		});
	}
	
	/**
	 * Page 1 has no page suffix, so page 1 yields ".../json/topic/<id>" and page 3 yields
	 * ".../json/topic/<id>/3". With shopData present the base comes from MikeUtils.getNewApiURL,
	 * otherwise a fixed host is used.
	 */
	private String getURLString(){
		return shopData != null ? (MikeUtils.getNewApiURL(shopData) + "/json/topic/" + id_2 + ((currentCommentPage > 1) ? ("/" + currentCommentPage) : "")) :
			("https://api.storefront.example/json/topic/" + id_2 + ((currentCommentPage > 1) ? ("/" + currentCommentPage) : ""));
	}
	
	/**
	 * Sizes the footer background only after layout, because before that its width is still 0.
	 */
	private void setFooterButtonSize(){
		footerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				Point imgSize = MikeUtils.getSizeFromResource(R.drawable.empty_button, self.get().getResources());
				ImageView background = (ImageView) footerView.findViewById(R.id.imageView1);
				// Keeps the drawable's aspect ratio. For a 600 px wide view and a 300×60 drawable,
				// the height is 600*60/300 = 120.
				int height = background.getWidth() * imgSize.y / imgSize.x;
				MikeUtils.setSize(background, MikeUtils.defaultValue, height);
				// Removing the listener makes the resize run once, not on every later layout pass.
				MikeUtils.removeOnGlobalLayoutListener(footerView, this);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.topic_and_comment, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Matches the item by its title text in lower case, not by its id.
		if (item.getTitle() != null && item.getTitle().toString().toLowerCase().equals("topic_post")) {
			openCommentEdit();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Only a logged-in user reaches the editor. requestCodeCommentEdit marks its result for
	 * onActivityResult, and shopData is forwarded when present.
	 */
	private void openCommentEdit() {
		if (((LnwApplication) this.getApplication()).loginStatus) {
			Intent intent = new Intent(getApplicationContext(), CommentEdit.class);
			intent.putExtra("title", title);
			intent.putExtra("topicID", id_2);
			intent.putExtra("mode", "topic_reply");
			if(shopData != null) MikeUtils.setNewResource(ShopData.class.toString(), shopData, intent);
			startActivityForResult(intent, LnwApplication.requestCodeCommentEdit);
		} else {
			MikeHub.openLoginPage(self.get());
		}
	}
	
	/**
	 * Asks BackService for a page through a Messenger. The handler overwrites comment with that
	 * page's "posts" only on RESULT_OK with data. The method returns true at once, before any
	 * reply arrives.
	 */
	public boolean checkCommentOnPage(int page) {
		Intent intent = new Intent(getApplicationContext(), BackService.class);
		intent.setData(Uri.parse("http://www.storefront.example/json/topic/" + id_2 + "/"
				+ page));
		intent.putExtra("MESSENGER", new Messenger(new Handler() {
			@Override
			public void handleMessage(Message message) {
				super.handleMessage(message);
				Object data = message.obj;
				int resultCode = message.arg1;

				if (resultCode == RESULT_OK && data != null) {
					try {
						JSONObject objJson = new JSONObject(data.toString());
						comment = objJson.getJSONArray("posts");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}));
		startService(intent);

		return true;
	}

	/**
	 * After a successful login the editor is reopened. After a successful post, requestCodeCommentEdit
	 * triggers a full rerun of onCreate.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == LnwApplication.requestCodeLoginView) {
			if (resultCode == RESULT_OK) {
				openCommentEdit();
			}
		}else if(requestCode == LnwApplication.requestCodeCommentEdit){
			if(resultCode == RESULT_OK){
				// Rebuilds the views and reloads. currentCommentPage is not reset here, since only
				// its initializer sets it to 1, so the same page reloads.
				onCreate(null);
			}
		}
	}

	/**
	 * With 3 pages, page 1 hides previous and page 3 hides next. Hidden buttons are also disabled,
	 * so they cannot receive clicks.
	 */
	private void refreshPrevNextButton(){
		if(currentCommentPage >= totalCommentPage){
			nextBtn.setEnabled(false);
			nextBtn.setVisibility(View.INVISIBLE);
		}else{
			nextBtn.setEnabled(true);
			nextBtn.setVisibility(View.VISIBLE);
		}
		
		if(currentCommentPage <=1){
			preBtn.setEnabled(false);
			preBtn.setVisibility(View.INVISIBLE);
		}else{
			preBtn.setEnabled(true);
			preBtn.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Shows a progress dialog, sets the buttons from the current page count, then fetches
	 * urlString with mikeHTTP; all view updates happen in onResponse. It also sends the same URL
	 * to BackService with a handler that does nothing with the reply.
	 */
	public void loadComments(String urlString) {
		
		showLoading();
		// Runs here with the old page count and again after the response, once the server's reply
		// count is known.
		refreshPrevNextButton();
		
		new mikeHTTP(new MikeHTTPInterface() {

			@Override
			public void onResponse(String data) {
				// onDestroy nulls pageFrame, so a response arriving after the activity is gone is
				// dropped here.
				if(pageFrame == null) return;
				if (data != null) {
					try {
						JSONObject objectR = new JSONObject(data);
						String error = objectR.getString("error");
						// A server error of "1" replaces the content with a zero-state view added
						// beside the list and stops before any header or list update.
						if(error.equals("1")){
							if(pdialog != null) pdialog.dismiss();
							View zeroView = MikeUtils.getZero(ZeroType.no_shop_board, self.get());
							((ViewGroup)listview.getParent()).addView(zeroView);
							return;
						}
						JSONObject jr = objectR.getJSONObject("topic");

						comment = objectR.getJSONArray("posts");
						reply_count = jr.getInt("replies");
						
						// 45 replies give 45/20 + 1 = 3 pages, 40 give 2, and 0 give 0.
						totalCommentPage = reply_count % pageSize == 0 ? (reply_count/pageSize) : (reply_count/pageSize + 1);

						// With one page or none the whole page bar is hidden rather than showing
						// "pages 1 of 1".
						if (totalCommentPage <= 1) {
							pageFrame.setVisibility(View.GONE);
						} else {
							pageFrame.setVisibility(View.VISIBLE);
							pageBtn.setText("pages " + currentCommentPage + " of " + totalCommentPage);
						}

						// fix poster name
						String topicPosterName = MikeUtils.fixTopicUserName(jr.getJSONObject("poster").getString("name"));
						postPerson.setText(topicPosterName);
						postDate.setText(TowUtils.getConvertDate(jr.getString("time") + ""));
						
						String replyCount = jr.getString("replies");
						
						// An empty first page shows "0 comments" whatever the topic's reply count
						// says. The "s" is added only for counts above 1.
						if(objectR.getInt("page") == 1 && comment.length() == 0)
							replyCount = "0";
						
						commentNo.setText(replyCount + " comment" + (Integer.valueOf(replyCount) > 1 ? "s" : ""));
						refreshPrevNextButton();
						
						WebSettings webSettings = wv.getSettings();
						webSettings.setDefaultTextEncodingName("utf-8");
						
						if(getTitle() == null || getTitle().equals("")){
							String headerTitle = jr.getString("title");
							TextView topicTopTitle = (TextView) headerView.findViewById(R.id.textview1);
							topicTopTitle.setText(headerTitle);
							setTitle(headerTitle);
						}
						
						String topicText = jr.getString("text");
						String webviewData = MikeUtils.modifyHTML(topicText, self.get(), "");
						
						wv.loadDataWithBaseURL(null, webviewData, getResources().getString(R.string.webview_type), getResources().getString(R.string.webview_charset), null);
						String avatarURL = jr.getJSONObject("poster").getString("avatar");
						MikeUtils.loadImageTo(avatarURL, (ImageView)findViewById(R.id.avatar_image), null);
						
						mAdapter = new EasyAdapter(self.get(), comment, EasyAdapter.AdapterMode.general_interface, self.get());
						listview.setAdapter(mAdapter);

						if (pdialog != null)
							pdialog.dismiss();
						
						// On later page changes, a one-time layout listener scrolls once the new
						// rows are laid out.
						if(isStartLoad){
							isStartLoad = false;
						}else{

							ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener(){
								@Override
								public void onGlobalLayout() {
									View commentNumberLayout = headerView.findViewById(R.id.comment_number_box);
									// Offsets the scroll by minus the header height plus the
									// comment-number bar height, so only that bar of the header
									// stays in view above the comments.
									listview.smoothScrollToPositionFromTop(0, (headerView.getHeight() * -1) + commentNumberLayout.getHeight());
									
									MikeUtils.removeOnGlobalLayoutListener(listview, this);
								}
								
							};
							listview.getViewTreeObserver().addOnGlobalLayoutListener(listener);
						}
						
					} catch (JSONException e) {
						MikeUtils.mikeHandleError(e, "topic comment load comment error");
						MikeUtils.dismissProgressDialog(pdialog);
						Toast.makeText(self.get(), "การโหลดข้อมูลผิดพลาด", Toast.LENGTH_SHORT).show();
					}
				} else {
					MikeUtils.dismissProgressDialog(pdialog);
					Toast.makeText(self.get(), "การโหลดข้อมูลผิดพลาด", Toast.LENGTH_SHORT).show();
				}
			}
		}, ((LnwApplication)getApplication())).execute(urlString);
		
		Intent intent = new Intent(getApplicationContext(), BackService.class);
		intent.setData(Uri.parse(urlString));
		intent.putExtra("MESSENGER", new Messenger(new Handler() {
			@Override
			public void handleMessage(Message message) {
				super.handleMessage(message);
			}
		}));
		startService(intent);
	}
	
	/**
	 * Nulls views and data so late callbacks see null, and recycles the bitmap if one was set.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if(this.image != null)
			this.image.recycle();
		
		image = null;
		title = null;
		url = null;
		id_2 = null;
		pdialog = null;
		listview = null;
		footerView = null;
		headerView = null;
		mAdapter = null;
		comment = null;
		pageFrame = null;
		nextBtn = null;
		preBtn = null;
		wv = null;
		pageBtn = null;
		commentNo = null;
		postDate = null;
		postPerson = null;
		isPin= null;
		pinImg = null;
		shopData = null;
		
		if(self != null)
		self.clear();
		self = null;
	}
	
	/**
	 * Binds one post object to a row: poster name, converted time, avatar and HTML body.
	 */
	@Override
	public View getView(final int position, View convertView, Object object, LayoutInflater inflater, ViewGroup parent) throws JSONException {
		JSONObject jsonObject = (JSONObject) object;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.topic_and_comment_row, null);
		}

		JSONObject poster = jsonObject.getJSONObject("poster");

		MikeUtils.setTextView(convertView, R.id.postPerson, MikeUtils.fixTopicUserName(poster.getString("name")));
		MikeUtils.setTextView(convertView, R.id.postDate, TowUtils.getConvertDate(jsonObject.getString("time")));

		ImageView avatarView = (ImageView) convertView.findViewById(R.id.avatar_image);
		
		// A null avatar falls back to the shop's nopicture image; without shopData, the app's own shop's.
		if(poster.isNull("avatar")){
			MikeUtils.loadImageTo("http://" + (shopData != null ? shopData.shopDomain : LnwApplication.yourAppURL) + "/images/nopicture.jpg", avatarView, null);
		}else{
			MikeUtils.loadImageTo(poster.getString("avatar"), avatarView, null);
		}
		
		WebView wv = (WebView) convertView.findViewById(R.id.comment_webView);

		// skip reloading when this row's web view already shows this position
		Integer tag = (Integer) wv.getTag();
		// A recycled row whose web view is tagged with this same position already shows this post,
		// so the HTML load is skipped. Any other position reloads and retags.
		if(tag != null && tag == position){
			return convertView;
		}
		
		wv.getSettings();

		String workingHTML = MikeUtils.modifyHTML(jsonObject.getString("text"), self.get(), "");
		wv.loadDataWithBaseURL(null, workingHTML, getResources().getString(R.string.webview_type), getResources().getString(R.string.webview_charset), null);
		wv.setTag(position);
		return convertView;
	}
	
	/**
	 * Stores the dialog so that onResponse can dismiss it on success and on the error path.
	 */
	private void showLoading(){
		pdialog = MikeUtils.getProgressDialog(this, "loading topic and comments...");
	}
}
