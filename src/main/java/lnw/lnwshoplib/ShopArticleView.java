/*
 * Shows a shop's article list. onCreate reads the ShopData passed in the intent and requests the
 * shop's article JSON. On reply it either hands the article array to an EasyAdapter or shows an
 * empty-state view, plus a dialog when the server reports an error. EasyAdapter calls back into
 * getView to build each row from the same JSON objects, and tapping a row passes that article's
 * JSON and the shop data to ShopArticleContentView. onDestroy nulls the fields, and the response
 * callback checks pd to tell whether the activity is still alive.
 */
package lnw.lnwshoplib;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.ref.WeakReference;

import lnw.lnwshop.datatype.ShopData;
import lnw.lnwshoplib.datatype.ZeroType;
import lnw.lnwshoplib.interfaces.EasyAdapterInterface;
import lnw.lnwshoplib.interfaces.MikeHTTPInterface;

import mike.utils.EasyAdapter;
import mike.utils.MikeUtils;
import mike.utils.mikeHTTP;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tow.utils.TowUtils;

public class ShopArticleView extends LnwActivity implements EasyAdapterInterface {
	ShopData shopData;
	
	EasyAdapter adapter;
	PullToRefreshListView articleList;
	int articlePage = 1;
	AlertDialog myDialog;
	/**
	 * Weak handle used by the HTTP callback and by getView, so the pending request does not itself
	 * keep the activity reachable; onDestroy sets it to null.
	 */
	WeakReference<ShopArticleView> self;
	ProgressDialog pd;
	
	@Override
	protected void onCreate(Bundle ss) {
		super.onCreate(ss);
		setTitle("บทความร้าน");
		
		self = new WeakReference<ShopArticleView>(this);
		setContentView(R.layout.shop_article_view);
		articleList = (PullToRefreshListView) findViewById(R.id.shop_article_llist);
		articleList.getRefreshableView().setDivider(new ColorDrawable(getResources().getColor(R.color.lowGray)));
		articleList.getRefreshableView().setDividerHeight(MikeUtils.convertDip2Pixels(this, 2));
		
		shopData = (ShopData) MikeUtils.getNewResource(getIntent(), ShopData.class.toString());
		
		// Without shop data there is no API base URL, so the activity closes before any request is
		// sent.
		if(shopData == null)
		{
			finish();
			return;
		}
		
		
		pd = MikeUtils.getProgressDialog(this, "loading articles...");
		// The URL uses articlePage, which nothing in this class advances, so one request for page
		// 1 is made.
		String apiLink = MikeUtils.getNewApiURL(shopData) + "/json/articles/" + articlePage;
		
		MikeHTTPInterface shopResponse = new MikeHTTPInterface() {

			@Override
			public void onResponse(String s) {
				
				// onDestroy nulls pd, so a null here means the reply arrived after the activity
				// was destroyed, and no view work is attempted.
				if(pd != null)
				{
					pd.dismiss();
				}
				else
				{
					// no pd mean no parent
					return;
				}
				try {
					JSONObject jdata = new JSONObject(s);

					// An error flag of 1 puts the empty-state view next to the list and opens a
					// dialog whose OK button only dismisses it.
					if (jdata.getInt("error") == 1) {
						// error ...
						((ViewGroup)self.get().articleList.getParent()).addView(MikeUtils.getZero(ZeroType.no_shop_board, self.get()));
						AlertDialog.Builder diaBuilder = new AlertDialog.Builder(self.get());
						diaBuilder.setTitle("ปิดปรับปรุงบทความ");
						diaBuilder.setMessage("มีการปิดปรับปรุงบทความชั่วคราว");
						diaBuilder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								
								
							}
						});
						myDialog = diaBuilder.show();
					} else {
						// A null articles field ends handling with the list left empty and no
						// empty-state view; an empty array instead adds the empty-state view.
						if (jdata.isNull("articles")) {
							return;
						}
						JSONArray articleArr = jdata.getJSONArray("articles");
						if(articleArr.length() == 0) {
							
							((ViewGroup)self.get().articleList.getParent()).addView(MikeUtils.getZero(ZeroType.no_shop_board, self.get()));
							
						} else {
							
							self.get().adapter = new EasyAdapter(self.get(), articleArr, EasyAdapter.AdapterMode.shop_article, self.get());
							self.get().articleList.setAdapter(self.get().adapter);
						}
						
					}

				} catch (Exception e) {
					Log.e("mike",
							"read article json error : " + s);
					MikeUtils.mikeHandleError(e);
				}				
			}
		};

		mikeHTTP my_http = new mikeHTTP(shopResponse, (LnwApplication) getApplication());
		my_http.execute(apiLink);

		articleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
				// open article
				openArticle((JSONObject) adapter.getItem(pos - 1));
			}
		});
	}

	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs) {
		return super.onCreateView(name, context, attrs);
	}

	@Override
	public View getView(int position, View cView, Object data, LayoutInflater inflater, ViewGroup arg4) throws JSONException {
		View convertView = cView;
		if(convertView == null)
			convertView = inflater.inflate(R.layout.shop_article_item, arg4, false);
		
		Point p = MikeUtils.getScreenSize(self.get());
						
		JSONObject article = (JSONObject) data;
		
		MikeUtils.setTextView(convertView, R.id.shop_article_title, MikeUtils.unescapeSpecialChar(article.getString("title")));
		
		TextView title_tv = (TextView) convertView.findViewById(R.id.shop_article_title);
		title_tv.setTypeface(title_tv.getTypeface(), Typeface.BOLD);		
		
		MikeUtils.setTextView(convertView, R.id.shop_article_des, MikeUtils.unescapeSpecialChar(article.getString("content")), "", true);
		try {
			// The date is reformatted from the article format resource to the one TowUtils
			// expects, turned into a relative phrase, and one Thai wording is swapped for a
			// shorter one; any failure only logs, and the date view keeps its current text.
			String shopDate = MikeUtils.changeDateString(article.getString("date"), getString(R.string.article_format), getString(R.string.tow_format));
			shopDate = TowUtils.getConvertDate(shopDate);
			shopDate = shopDate.replace("ที่ผ่านมา", "ก่อน");
			
			MikeUtils.setTextView(convertView, R.id.shop_article_date, "โพสเมื่อ " + shopDate);
		} catch (Exception e) {
			Log.e("mike", "parse date on article fail");
		}
		ImageView img = (ImageView) convertView.findViewById(R.id.shop_article_image);
		MikeUtils.loadImageTo(article.getString("image"), img, null);
		
		ViewGroup.LayoutParams params = convertView.getLayoutParams();
		// Rows keep a fixed 320:88 aspect: on a 720-pixel-wide screen the height is 720 * 88 / 320
		// = 198 pixels, multiplied before dividing so integer division loses little.
		params.width = p.x;
		params.height = p.x * 88 / 320;
		convertView.setLayoutParams(params);
		
		return convertView;
	}
	
	private void openArticle(JSONObject article) {

		Intent reviewIntent = new Intent(this, ShopArticleContentView.class);
		// The article goes across as its JSON text, while the shop data travels through MikeUtils'
		// resource helper under the ShopData class key, matching how onCreate reads it.
		reviewIntent.putExtra("article_json", article.toString());
		MikeUtils.setNewResource(ShopData.class.toString(), shopData, reviewIntent);
		startActivity(reviewIntent);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		shopData = null;
		adapter = null;
		articleList = null;
		myDialog = null;
		self = null;
		pd = null;
	}
	
}
