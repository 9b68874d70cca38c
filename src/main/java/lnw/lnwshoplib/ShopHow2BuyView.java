/*
 * Shows a shop's ordering instructions. onCreate starts an HTTP request for the shop's
 * how-to-order content. The callback then either renders the returned HTML in a WebView built at
 * runtime or falls back to the bundled shop_how2buy layout. The progress dialog pd is created when
 * the request starts, dismissed when the response arrives and dismissed again in onDestroy.
 * setUseDefaultImage builds a separate fallback that shows a packaged drawable image in a WebView
 * and closes its own dialog when that page finishes loading.
 */
package lnw.lnwshoplib;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import lnw.lnwshop.datatype.ShopData;
import lnw.lnwshoplib.interfaces.MikeHTTPInterface;

import mike.customview.MyWebView2;
import mike.utils.MikeUtils;
import mike.utils.mikeHTTP;

import org.json.JSONObject;

public class ShopHow2BuyView extends LnwActivity
{
    /**
     * The WebView currently used as the whole content view; onDestroy sets it to null.
     */
    WebView myweb;
    /**
     * Lets the anonymous callbacks reach the activity as a Context; onDestroy clears it.
     */
    ShopHow2BuyView self;
    ProgressDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        this.self = this;
        // The shop comes from the intent extra keyed by the ShopData class name, the same key
        // ShopView's onOpenHowToBuy writes with.
        ShopData shopd = (ShopData) MikeUtils.getNewResource(getIntent(), ShopData.class.toString());
        this.setTitle("วิธีการสั่งซื้อสินค้า");
        pd = MikeUtils.getProgressDialog(this.self.getApplicationContext(), "loading...");
        // The callback dismisses pd first, so the dialog closes whichever branch follows.
        MikeHTTPInterface myAct = new MikeHTTPInterface() {
            @Override
            public void onResponse(String output) {
                MikeUtils.dismissProgressDialog(pd);

                // A failed request (null response) shows the bundled layout too.
                if (output == null) {
                    setUseDefault2();
                    return;
                }

                try {
                    JSONObject contentJson = new JSONObject(output);
                    // The bundled layout is used when the how2order key is absent or JSON null,
                    // when it is an empty string, or when its HTML contains
                    // class="how2order_step"; only other non-empty HTML is rendered.
                    if (contentJson.isNull("how2order")||contentJson.getString("how2order").equals("")||contentJson.getString("how2order").contains("class=\"how2order_step\"")) {
                        setUseDefault2();
                    } else {

                        // The WebView is created here, not taken from a layout, with match_parent
                        // sizes so it fills the screen once set as the content view.
                        myweb = new WebView(self);
                        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        myweb.setLayoutParams(layoutParams);
                          /* Import the contents of the webpage into this WebView-object */
                        myweb.loadDataWithBaseURL(null,
                                contentJson.getString("how2order"),
                                getResources().getString(R.string.webview_type),
                                getResources().getString(R.string.webview_charset),
                                null);
                          /* Show the contents of this webpage */
                        setContentView(myweb);
                    }
                }
                catch (Exception e) {
                    // On a parse failure the error is only logged and reported; no content view is
                    // set, since onCreate sets none before the response arrives.
                    Log.e("mike", "shop-how2order json parse error");
                    MikeUtils.mikeHandleError(e);
                }
            }
        };

        // The request URL is the shop's API base from getNewApiURL followed by the
        // url_shop_how2order path resource.
        String ShopURL = MikeUtils.getNewApiURL(shopd);
        String theURL = ShopURL + getString(R.string.url_shop_how2order);
        mikeHTTP httpget = new mikeHTTP(myAct, (LnwApplication) getApplication());
        httpget.execute(new String[] { theURL });

        super.onCreate(savedInstanceState);
    }

    private void setUseDefault2() {
        setContentView(R.layout.shop_how2buy);
    }

    private void setUseDefaultImage() {

        MikeUtils.dismissProgressDialog(pd);
        pd = MikeUtils.getProgressDialog(ShopHow2BuyView.this, "loading...");

        Log.d("lnw","how2buy use resource default image file");
        myweb = new WebView(self);

        myweb.getSettings().setLoadWithOverviewMode(true);

        myweb.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        myweb.setScrollbarFadingEnabled(true);
        // data html file
        myweb.loadDataWithBaseURL("file:///android_res/drawable/",
                "<img src=\"shop_how_to_buy.png\" height=\"auto\" width=\"100%\"/>",
                "text/html", "utf-8", null);
        // Apart from logging, the client only dismisses pd when the page finishes;
        // shouldInterceptRequest returns null, so each request loads normally.
        MyWebView2 wc = new MyWebView2() {
            @Override
            public void onPageFinished(WebView view, String url) {
                MikeUtils.dismissProgressDialog(pd);
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.d("MikeGrean","onPageStarted " + url);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                Log.d("MikeGrean","onLoadResource " + url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view,
                                                              String url) {
                Log.d("MikeGrean","shouldInterceptRequest " + url);
                return null;
            }
        };
        myweb.setWebViewClient(wc);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        myweb.setLayoutParams(layoutParams);
        setContentView(myweb);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        self = null;myweb = null;
        // The dialog is dismissed here as well, so it is not left open if the activity ends before
        // a response or page finish closes it.
        MikeUtils.dismissProgressDialog(pd);
        pd = null;
    }
}
