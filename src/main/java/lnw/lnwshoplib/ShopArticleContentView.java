/*
 * Opens one shop article in a full-screen WebView. The article's summary JSON and its shop come
 * from the launching Intent. The article body is then fetched from the shop's API base URL and
 * wrapped in an HTML header that holds the title and a converted date. The page is shown only when
 * the response's error field is present and equals 0. The progress dialog reference doubles as a
 * liveness check, because onDestroy nulls it.
 */
package lnw.lnwshoplib;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.ParseException;

import lnw.lnwshop.datatype.ShopData;
import lnw.lnwshoplib.interfaces.MikeHTTPInterface;

import mike.utils.MikeUtils;
import mike.utils.mikeHTTP;

import org.json.JSONException;
import org.json.JSONObject;

import tow.utils.TowUtils;

public class ShopArticleContentView extends LnwActivity {
	ListView mylist;
	WebView myWeb;
	/**
	 * Strong reference to the activity, used inside the download callback as the Context for
	 * modifyHTML.
	 */
	ShopArticleContentView self;
	JSONObject articleObj;
	ShopData shopData;
	ProgressDialog pd;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		self = this;

		myWeb = new WebView(this);

		myWeb.setBackgroundColor(Color.WHITE);
		setContentView(myWeb);
		MikeUtils.setSize(myWeb, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		try {
			articleObj = new JSONObject(getIntent().getStringExtra(
					"article_json"));

			// The shop is read from MikeUtils' resource store under the ShopData class-name key.
			shopData = (ShopData) MikeUtils.getNewResource(getIntent(),
					ShopData.class.toString());

			this.setTitle(articleObj.getString("title"));
			myWeb.getSettings().setDefaultTextEncodingName("UTF-8");

			pd = MikeUtils.getProgressDialog(self, "loading article...");

			mikeHTTP downloadArticle = new mikeHTTP(new MikeHTTPInterface() {
				public void onResponse(String response) {

					// pd is null after onDestroy, so a response arriving then is dropped.
					// Otherwise the dialog closes before parsing, even if parsing then fails.
					if (pd != null) {
						pd.dismiss();

						try {
							JSONObject jsonArticle = new JSONObject(response);

							// A missing error key or any nonzero value leaves the page blank.
							if (!jsonArticle.isNull("error")
									&& jsonArticle.getInt("error") == 0) {
								JSONObject articleData = jsonArticle
										.getJSONObject("article");

								String content = MikeUtils.modifyHTML(
										articleData.getString("content"), self,
										"font-size:18px;");
								String mime_type = getResources().getString(
										R.string.webview_mime);

								// The date is first rewritten from the article_format pattern to
								// the tow_format pattern, and TowUtils then turns it into the
								// display text.
								String replaceString = MikeUtils.changeDateString(
										articleObj.getString("date"),
										getString(R.string.article_format),
										getString(R.string.tow_format));

								String convertTime = TowUtils
										.getConvertDate(replaceString);

								String shotTxtCreate = "ล่าสุดเมื่อ "
										+ convertTime;

								content = addHeaderHTML(articleObj
										.getString("title"), shotTxtCreate,
										content);

								
								myWeb.loadDataWithBaseURL(null, content,
										getResources().getString(
												R.string.webview_type),
										getResources().getString(
												R.string.webview_charset), null);

							}
						} catch (Exception e) {
							Log.e("mike", "article parse json fail");
							MikeUtils.mikeHandleError(e);
						}
					}
				}
					

			}, ((LnwApplication) getApplication()));

			// The URL is the shop's API base followed by /json/article/ and the article id from
			// the Intent JSON.
			String urlRequest = MikeUtils.getNewApiURL(shopData)
					+ "/json/article/" + articleObj.getString("id");

			downloadArticle.execute(urlRequest);

		} catch (Exception e) {
			Log.e("mike", "parse json error article");
			MikeUtils.mikeHandleError(e);
		}
	}

	/**
	 * Wraps the body in a white block holding a centred title, an image with the date line, and a
	 * 2px grey rule. The rule's 100vw width and negative margins stretch it across the full
	 * viewport.
	 */
	private String addHeaderHTML(String title, String date, String content) {
		
		return "<div style=\" margin:4px;width:100%;background-color:white;\" >"
				+ "<div style=\"background-color:white;  padding-bottom:35px\"><h2 align=\"center\"><strong>"
				+ title
				+ "</strong></h2><p><span style=\"float: left;width:100%;\"><img src=\"https://images.storefront.example/99x68c.png\" style=\"margin-right:10px;\" />"
				+ date
				+ "</span></p></span>"
				+ "</div><div style=\"margin-top:8px;margin-bottom:8px;width: 100vw;\n"
				+ "  position: relative;\n" + "  left: 100%;\n"
				+ "  right: 100%;\n" + "  margin-left: -100vw;\n"
				+ "  margin-right: -100vw;background-color:#EDEDED;height:2px;\"></div>"
				+ content + "</div>";
	}

	/**
	 * Fills a layout-based article header: the title, the date line with the same prefix and
	 * conversion as the WebView header, and the clock, author icon and author name hidden.
	 */
	private void setInitialData(JSONObject articleObj, View getView)
			throws JSONException, ParseException {

		MikeUtils.setTextView(getView, R.id.blog_content_title, articleObj
				.getString("title"));

		ImageView clock = (ImageView) getView.findViewById(R.id.blog_content_clock);
		ImageView minihuman = (ImageView) getView.findViewById(R.id.blog_content_minihuman);
		TextView author = (TextView) getView.findViewById(R.id.blog_content_creator);

		clock.setVisibility(View.GONE);
		minihuman.setVisibility(View.GONE);
		author.setVisibility(View.GONE);

		String replaceString = MikeUtils.changeDateString(
				articleObj.getString("date"), getString(R.string.article_format),
				getString(R.string.tow_format));

		MikeUtils.setTextView(getView, R.id.blog_content_date1,
				"ล่าสุดเมื่อ " + TowUtils.getConvertDate(replaceString));

	}
	
	/**
	 * Nulling pd makes any later download callback skip its work.
	 */
	protected void onDestroy() {
		super.onDestroy();
		articleObj = null;
		mylist = null;
		shopData = null;
		myWeb = null;
		self = null;
		pd = null;
	}
}
