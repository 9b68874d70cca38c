/*
 * Activity that shows a WebView for the intent's urlString. It sends postString as a UTF-8 POST
 * body when that extra is present and uses a plain GET otherwise. Navigation to the app's own
 * scheme that carries "_lnwaccs" is caught: the value after the marker goes to
 * MikeUtils.setLoginStatus and the activity closes. stackLoad counts other navigations, and the
 * back button uses it to decide when to resend the first POST.
 */
package lnw.lnwshoplib;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.UnsupportedEncodingException;

import mike.customview.MyWebView2;
import mike.utils.MikeUtils;

public class LnwBrowserView extends LnwActivity {

    String postStr;
    String urlStr;

    WebView webview;

    int stackLoad   = 0;

    @Override
    protected void onDestroy(){
        super.onDestroy();
        webview     = null;
        postStr     = null;
        urlStr      = null;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        postStr = this.getIntent().getStringExtra("postString");
        urlStr  = this.getIntent().getStringExtra("urlString");

        webview = new WebView(this);
        setContentView(webview);

        MikeUtils.setSize(webview,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);

        boolean isPost = false;
        byte[] postByte = null;

        // The presence of postString alone decides between POST and GET.
        if (postStr != null){
            isPost = true;
        }

        try {

            if (isPost){
                // Every Java platform supports UTF-8, so the catch is not expected to run.
                postByte = postStr.getBytes("UTF-8");
            }

        }catch (UnsupportedEncodingException e){
            e.printStackTrace();
        }

        webview.setWebViewClient(new MyWebView2(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // the login callback carries the access token after "_lnwaccs="
                if (url.startsWith(getResources().getString(R.string.schema)) &&
                        url.contains("_lnwaccs")) {

                    // Takes the last piece after the marker as the token; for example,
                    // "...?_lnwaccs=abc" splits into ["...?", "abc"] and gives "abc".
                    String[] splitArr = url.split("_lnwaccs=");
                    MikeUtils.setLoginStatus(
                            ((LnwApplication)getApplication()),
                            LnwBrowserView.this,
                            true,
                            splitArr[splitArr.length-1]
                    );

                    LnwBrowserView.this.finish();
                    return false;
                }

                // Each navigation the WebView handles itself adds one to stackLoad, which
                // onBackPressed counts down again.
                stackLoad++;
                return false;
            }

        });


        // Cache and history are cleared so every opening of this view starts without earlier
        // pages.
        webview.clearCache(true);
        webview.clearHistory();

        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        //for user agent
        webview.getSettings().setUserAgentString(LnwApplication.AppName);

        if (isPost){
            webview.postUrl(urlStr,postByte);
        }else{
            webview.loadUrl(urlStr);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Neither branch does anything; every item goes to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {

        if (webview.canGoBack() && stackLoad >= 0){
            // Each back press takes away 1. When the result reaches 0, the view is back at the
            // first page, so the original POST is sent again, because goBack alone would not
            // resubmit the body; -1 then lets the next back press leave.
            stackLoad = stackLoad - 1;
            webview.goBack();

            if (stackLoad == 0){
                stackLoad = -1;
                try{
                    // A GET page is not reloaded; only the -1 marker is set.
                    if (postStr != null){
                        byte[] postByte = postStr.getBytes("UTF-8");
                        webview.postUrl(urlStr,postByte);
                    }
                } catch (UnsupportedEncodingException e){
                    e.printStackTrace();
                }
            }

        }else{
            // Reached when there is no history or after stackLoad has been set to -1.
            super.onBackPressed();
        }

    }
}
