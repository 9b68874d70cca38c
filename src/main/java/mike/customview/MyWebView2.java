package mike.customview;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import lnw.lnwshoplib.interfaces.BasicCall;
import mike.utils.MikeUtils;

/**
 * WebViewClient that opens http(s) links inside the WebView and hands every other scheme (tel:,
 * mailto:, market: and so on) to the system. The callback set by setBc hears each opened link.
 */
public class MyWebView2 extends WebViewClient {
	private BasicCall bc;

	public MyWebView2() {
		super();
	}

	public void setBc(BasicCall bc) {
		this.bc = bc;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (bc != null) bc.CallBack();
		if (url.startsWith("http://") || url.startsWith("https://")) {
			return false;
		}
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			view.getContext().startActivity(intent);
		} catch (ActivityNotFoundException e) {
			MikeUtils.mikeHandleError(e, "webview : no app for link " + url);
		}
		return true;
	}
}
