/*
 * A fragment that shows a product's HTML description in a WebView, or a placeholder when the
 * description is missing or empty. newInstance stores the product JSON as a string argument.
 * onCreate reads it back and sets either description or isZero. onCreateView builds the view once
 * and returns the same one on later calls. While it is in a list, it passes touch events to that
 * list and reports its measured height through myHeight.
 */
package lnw.lnwshoplib;

import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import lnw.lnwshoplib.datatype.ZeroType;
import lnw.lnwshoplib.interfaces.GetGeneratedMotionEvent;

import mike.customview.myWebView;
import mike.utils.MikeUtils;
import mike.utils.ProductFooterFragment;

import org.json.JSONObject;

public class ProductDescriptionView extends ProductFooterFragment {
	String description;
	/**
	 * True when the product's description is JSON null or an empty string.
	 */
	boolean isZero = false;

	/**
	 * The JSON goes in as text because Bundle has no JSONObject type; onCreate parses it again.
	 */
	public final static ProductDescriptionView newInstance(JSONObject pData) {
		ProductDescriptionView f = new ProductDescriptionView();
		Bundle args = new Bundle(1);
		args.putString("pData", pData.toString());
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		JSONObject pData;
		try {
			pData = new JSONObject(getArguments().getString("pData"));
			// If "product" is null or absent, neither field is set, and onCreateView falls back to
			// the text "no description".
			if (!pData.isNull("product")) {
				JSONObject discriptionData = pData.getJSONObject("product");
				if (discriptionData.isNull("description")) {
					isZero = true;
				} else if(discriptionData.getString("description").equals("")) {
					isZero = true;
				} else if (!discriptionData.isNull("description")) {
					description = discriptionData.getString("description");
				}
			}
		} catch (Exception e) {
			MikeUtils.mikeHandleError(e, "product description error");
		}

	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The cached view is detached first, because Android refuses to add a view that still has
		// a parent.
		if (mainView != null) {
			if (mainView.getParent() != null) {
				((ViewGroup) mainView.getParent()).removeView(mainView);
			}
			return mainView;
		}
		if (isZero) {
			mainView = (ViewGroup) MikeUtils.getZero(ZeroType.no_product_des,
					getActivity());
			Point scrSize = MikeUtils.getDisplaySize(getActivity());
			int statusBarHeight = MikeUtils.getStatusBarHeight(getActivity());
			// The placeholder fills the display height minus the status bar.
			MikeUtils.setSize(mainView, scrSize.x, scrSize.y - statusBarHeight);
			return mainView;
		}

		try {

			mainView = (RelativeLayout) inflater.inflate(
					R.layout.product_detail_view, null);
			final myWebView myweb = (myWebView) mainView
					.findViewById(R.id.product_detail);
			WebSettings settings = myweb.getSettings();
			settings.setDefaultTextEncodingName("UTF-8");

			settings.setBuiltInZoomControls(true);
			if (description == null) {
				description = "no description";
			}
			description = cleanProductDescriptionHTML(description);

			myweb.loadData(description,
					getResources().getString(R.string.webview_mime), null);
			myweb.setWebChromeClient(new WebChromeClient() {
				public void onProgressChanged(WebView view, int progress) {
					// Activities and WebViews measure progress with different
					// scales.
					if (getActivity() != null) {
						getActivity().setProgress(progress * 1000);
					}
				}

			});
			// Motion events handed to meListener are passed to the ListView two or three parents
			// up, so the list can still scroll while the WebView has the touch.
			myweb.meListener = new GetGeneratedMotionEvent() {

				@Override
				public void getGenMotionEvent(MotionEvent event) {
					try {
						ListView myL = null;
						// If the view has no parent yet, the chained getParent calls throw and the
						// catch only logs it; if neither ancestor is a ListView, the event is
						// dropped.
						if (mainView.getParent().getParent() instanceof ListView) {
							myL = (ListView) mainView.getParent().getParent();
						} else if (mainView.getParent().getParent()
								.getParent() instanceof ListView) {
							myL = (ListView) mainView.getParent().getParent()
									.getParent();
						}

						if (myL != null) {
							myL.onTouchEvent(event);
						}
					} catch (Exception e) {
						MikeUtils.mikeHandleError(e, "generate motion fail");
					}

				}

			};
			myweb.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent m) {
					// While a gesture is in progress, parents are asked not to intercept, so the
					// WebView keeps the touches; ACTION_UP lets them intercept again, and
					// returning false leaves the WebView's own handling in place.
					if (m.getAction() == MotionEvent.ACTION_UP) {
						myweb.requestDisallowInterceptTouchEvent(false);

					} else {
						myweb.requestDisallowInterceptTouchEvent(true);
					}
					return false;
				}
			});
			mainView.setTag(1);
			MikeUtils.measureView(mainView);
			// myHeight is the field used by getHeight and, presumably, by autoSetHeight.
			myHeight = mainView.getMeasuredHeight();
			autoSetHeight(false);
		} catch (Exception e) {
			MikeUtils.mikeHandleError(e, "product description error");
		}

		return mainView;
	}

	/**
	 * Wraps the HTML in a div with styles that scale images and iframes to the width; "<p>Hi</p>"
	 * becomes the style block followed by "<p style=\"width:100%\">Hi</p>" inside the div. Only
	 * the exact tag "<p>" is rewritten, so "<p class='x'>" is left as it is.
	 */
	static public String cleanProductDescriptionHTML(String s) {
		String result = "<div id='getH'>"
				+ "<style>img{height:auto !important; max-width:100% !important;} iframe{height:auto !important; max-width:100% !important;}</style>";
		result = result + s.replace("<p>", "<p style=\"width:100%\">");

		result += "</div>";

		return result;
	}

	/**
	 * When myHeight is -1, the laid-out height is used if it is non-zero. If the measured height
	 * is still 0, the view is measured again and that result replaces it.
	 */
	public int getHeight() {
		if (myHeight == -1) {
			if(mainView.getHeight() != 0){
				myHeight = mainView.getHeight();	
			} 
			if(mainView.getMeasuredHeight() == 0){
				MikeUtils.measureView(mainView);
				myHeight = mainView.getMeasuredHeight();
			}
		}
		return myHeight;
	}

	@Override
	public void onDestroy() {
		WebView wv = (WebView) mainView.findViewById(R.id.product_detail);
		MikeUtils.webViewGenocided(wv);
		super.onDestroy();
		// description is cleared so a re-created view would not reuse text that was already
		// cleaned.
		description = null;
	}

}
