/*
 * Shows how to pay a shop: the shop name and icon, the shop's how-to-pay HTML in a WebView, one
 * tappable row per bank account, and rows for PayPal and PayAtAll when the response contains them.
 * onCreate reads the shop from the intent. If the intent carries none, onCreate requests the shop
 * from the URL that getNewApiURL gives for a null shop and fills shopData from that response.
 * Tapping any payment row hands its tag to openPaySelectOrder, which opens PaySelectOrderView for
 * a logged-in user and the login page otherwise. A positive lnwpay flag shows a dialog that offers
 * to open the shop's website. onDestroy unbinds the view tree's drawables and clears the shared
 * fields.
 */
package lnw.lnwshoplib;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import lnw.lnwshop.datatype.ShopData;
import lnw.lnwshoplib.interfaces.MikeHTTPInterface;

import mike.customview.MyWebView2;
import mike.utils.DownloadImageTask;
import mike.utils.MikeHub;
import mike.utils.MikeUtils;
import mike.utils.MyAnalyticAction;
import mike.utils.MyAnalyticCategory;
import mike.utils.MyAnalyticHelper;
import mike.utils.mikeHTTP;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShopHow2PayView extends LnwActivity {
	/**
	 * Used by the callbacks to reach views; onDestroy sets it to null, and the shop-loading
	 * callback checks that.
	 */
	ShopHow2PayView self;
	/**
	 * Holds the shop from the intent or, if the intent had none, from the shop-loading response;
	 * it can still be null while that request is pending.
	 */
	ShopData shopData;
    /**
     * loadHtml does all of its work inside a check that pd is non-null, so a response arriving
     * after onDestroy has cleared pd changes nothing.
     */
    ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // The layout is set first because every findViewById and setTextView call below depends on
        // it.
        setContentView(R.layout.shop_how2pay_view);
        setTitle("วิธีการชำระเงิน");
        this.self = this;
        this.shopData = (ShopData) MikeUtils.getNewResource(getIntent(), ShopData.class.toString());
        if (shopData != null) {
            MikeUtils.setTextView(this,R.id.shop_how2pay_shopname, shopData.getShopName());
        }
        else {
            MikeHTTPInterface loadshop = new MikeHTTPInterface() {
                @Override
                public void onResponse(String output) {
                    // A response after onDestroy cleared self is ignored.
                    if (self == null) return;
                    try {
                        JSONObject contentJson = new JSONObject(output);
                        // Error "0" gives the parsed shop in place of the missing shopData.
                        if (contentJson.getString("error").equals("0")) {
                            shopData = new ShopData(contentJson);
                            MikeUtils.setTextView(self,R.id.shop_how2pay_shopname, shopData.getShopName());
                        }
                    }
                    catch (Exception e) {
                        MikeUtils.mikeHandleError(e,"shop how2pay : load shop name fail");
                    }
                }
            };
            mikeHTTP httpget = new mikeHTTP(loadshop, (LnwApplication) getApplication());
            // This request is built from shopData while it is still null in this branch.
            httpget.execute(new String[]{MikeUtils.getNewApiURL(shopData)});
        }
        // With no cached avatar the icon is fetched from shopImageURL in the background; otherwise
        // the cached bitmap is shown at once. A shop still loading has no icon.
        if (shopData != null && shopData.shopAvatar == null) {
            ImageView shopicon = (ImageView) findViewById(R.id.shop_how2pay_icon);
            DownloadImageTask dlimg = new DownloadImageTask(shopicon);
            dlimg.execute(shopData.shopImageURL);
        }
        else if (shopData != null) {
            MikeUtils.setImageView(this,R.id.shop_how2pay_icon, shopData.shopAvatar.bmap);
        }

        pd = MikeUtils.getProgressDialog(this, "loading วิธีการชำระเงิน...");
        // getNewApiURL receives shopData as it stands at this point, which is null when the intent
        // carried no shop.
        String ShopHow2URL = MikeUtils.getNewApiURL(shopData);
        String how2payUrl = ShopHow2URL + getString(R.string.url_shop_how2pay);
        MikeHTTPInterface loadHtml = new MikeHTTPInterface() {
            @Override
            public void onResponse(String output) {
                if (pd != null) {
                    pd.dismiss();
                    try {
                        JSONObject contentJson = new JSONObject(output);
                        // Holds a fixed notice that the shop has set no payment instructions; it
                        // is replaced only by a non-null, non-empty how2pay value.
                        String html = "<p>ร้านค้านี้ยังไม่ได้กำหนดวิธีการชำระเงินค่ะ กรุณาติดต่อกับทางร้านเกี่ยวกับรายละเอียดในการชำระเงิน</p>";
                        if (!contentJson.isNull("how2pay") && !contentJson.getString("how2pay").equals("")) {
                            html = contentJson.getString("how2pay");
                        }
                        // If shopData is still null because the shop response has not been handled
                        // yet, no alert is shown.
                        if (shopData != null && shopData.getLnwpayFlag() > 0) {
                            // alert about this
                            alertLnwPayNotReady();
                        }
                        // At this point html is either the fixed notice or a non-empty how2pay
                        // value, so this branch runs for every parsed response.
                        if (!html.equals("")) {
                            WebView myweb = (WebView) self.findViewById(R.id.shop_how2pay_web);
                            html = MikeUtils.modifyHTML(html, self, "");

                            myweb.setWebViewClient(new MyWebView2());
                            myweb.getSettings().setDomStorageEnabled(true);
                            myweb.loadDataWithBaseURL("file:///android_asset/",
                                    html,
                                    "text/html", "UTF-8", null);
                            // Both values are reset for each load; fix_multiple_height starts at
                            // Integer.MAX_VALUE, so the first positive content height replaces it.
                            count_change = 0; fix_multiple_height = Integer.MAX_VALUE;
                            myweb.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                                @Override
                                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                                    // Each layout pass is counted, and a height of 20 plus the
                                    // content height is kept whenever the content height is
                                    // positive and below the current value. Content heights of
                                    // 900, 850 and 860 give 920, then 870, then 880. On the fourth
                                    // pass the WebView's height is fixed to that value and the
                                    // listener removes itself. If no pass reports a positive
                                    // height, Integer.MAX_VALUE is applied.
                                    count_change++;
                                    int heightResult = myweb.getContentHeight();
                                    Log.d("myapp", String.format("%s: top=%d, bottom=%d, content height=%d", Thread.currentThread().getStackTrace()[2].getMethodName() , top, bottom, myweb.getContentHeight()));
                                    if (fix_multiple_height>heightResult&&heightResult>0) {
                                        fix_multiple_height = heightResult + 20;
                                    }
                                    if (count_change > 3)
                                    {
                                        Log.d("myapp", "please stoppp");
                                        ViewGroup.LayoutParams params = myweb.getLayoutParams();
                                        params.height = fix_multiple_height;
                                        myweb.setLayoutParams(params);
                                        myweb.removeOnLayoutChangeListener(this);
                                    }
                                }
                            });
                        }

                        LayoutInflater inflater = self.getLayoutInflater();
                        LinearLayout bankholder = (LinearLayout)(self.findViewById(R.id.shop_how2pay_banks));
                        LinearLayout mainHolder = (LinearLayout) (self.findViewById(R.id.shop_how2pay_main));
                        // getJSONArray throws when banks is missing, which jumps to the catch, so
                        // no online payment rows are built either.
                        JSONArray banks = contentJson.getJSONArray("banks");
                        for(int index = 0; index < banks.length(); index++) {
                            JSONObject bank = banks.getJSONObject(index);
                            // The row is inflated with no parent and so has no layout params;
                            // adding it to bankholder first gives it LinearLayout params, which
                            // the cast on the next lines needs.
                            RelativeLayout bankrow = (RelativeLayout)inflater.inflate(R.layout.shop_how2pay_bankrow, null);
                            bankholder.addView(bankrow);
                            LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)bankrow.getLayoutParams();
                            param.setMargins(5, 5, 5, 5);
                            bankrow.setLayoutParams(param);
                            MikeUtils.setTextView(bankrow, R.id.how2pay_bank_id, bank.getString("number"));
                            MikeUtils.setTextView(bankrow, R.id.how2pay_bank_name, bank.getString("name"));
                            MikeUtils.setImageView(bankrow,R.id.how2pay_bank_icon, MikeUtils.getBankIcon(bank.getString("key"), self));
                            // The tag is the account number, which a tap passes to
                            // openPaySelectOrder as the selected choice.
                            bankrow.setTag(bank.get("number"));
                            MikeUtils.setClickEffect(bankrow);
                            bankrow.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // ชำระเงินผ่านธนาคาร
                                    MyAnalyticHelper.doTrack("ชำระเงินผ่านธนาคาร", MyAnalyticAction.click, MyAnalyticCategory.shop, getApplication());
                                    openPaySelectOrder(v.getTag().toString());
                                }
                            });
                        }

                        // The online section and its shadow become visible if either paypal or
                        // payatall is non-null.
                        if (!contentJson.isNull("paypal")||!contentJson.isNull("payatall")) {
                            mainHolder.findViewById(R.id.shop_how2pay_online_container).setVisibility(View.VISIBLE);
                            mainHolder.findViewById(R.id.shop_how2pay_online_shadow).setVisibility(View.VISIBLE);
                        }

                        // One listener serves both online rows; their tags, paypal or payatall,
                        // tell them apart in openPaySelectOrder.
                        View.OnClickListener onOnlinePayClick = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                MyAnalyticHelper.doTrack("ชำระเงินผ่าน PayPal", MyAnalyticAction.click, MyAnalyticCategory.shop, getApplication());
                                openPaySelectOrder(v.getTag().toString());
                            }
                        };

                        if (!contentJson.isNull("paypal")) {
                            JSONObject paypalJson = contentJson.getJSONObject("paypal");
                            View v = inflater.inflate(R.layout.shop_how2pay_bankrow, null);
                            MikeUtils.setTextView(v, R.id.how2pay_bank_id, "ชำระเงินผ่าน Paypal");
                            // The description is the shop_how2pay_des string filled with
                            // percent_fee, const_fee and the provider name from the response.
                            MikeUtils.setTextView(v, R.id.how2pay_bank_name, getString(R.string.shop_how2pay_des,paypalJson.getString("percent_fee"),paypalJson.getString("const_fee"),"PayPal"));
                            MikeUtils.setImageView(v, R.id.how2pay_bank_icon, R.drawable.paypal_i);
                            LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)v.getLayoutParams();
                            // These rows get their params before being added, so they are created
                            // here when the inflated view has none.
                            if (param == null) { param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT); }
                            param.setMargins(10, 10, 10, 10);
                            v.setLayoutParams(param);
                            ((LinearLayout) mainHolder.findViewById(R.id.shop_how2pay_onlines)).addView(v);
                            v.setTag("paypal");
                            v.setOnClickListener(onOnlinePayClick);
                            MikeUtils.setClickEffect(v);
                        }
                        if (!contentJson.isNull("payatall")) {
                            JSONObject payatall = contentJson.getJSONObject("payatall");
                            View v = inflater.inflate(R.layout.shop_how2pay_bankrow, null);
                            MikeUtils.setImageView(v, R.id.how2pay_bank_icon, R.drawable.payatall_i);
                            MikeUtils.setImageView(v, R.id.how2pay_bank_id, R.drawable.paysbuy_button, self);
                            MikeUtils.setTextView(v, R.id.how2pay_bank_name, getString(R.string.shop_how2pay_des,payatall.getString("percent_fee"),payatall.getString("const_fee"),"PayAtAll"));
                            LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)v.getLayoutParams();
                            if (param == null) { param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT); }
                            param.setMargins(10, 10, 10, 10);
                            v.setLayoutParams(param);
                            ((LinearLayout) mainHolder.findViewById(R.id.shop_how2pay_onlines)).addView(v);
                            v.setTag("payatall");
                            v.setOnClickListener(onOnlinePayClick);
                            MikeUtils.setClickEffect(v);
                        }

                        mainHolder.invalidate();
                    } catch (Exception e) {
                        Log.e("mike", "shop load shop2pay error");
                        MikeUtils.mikeHandleError(e);
                    }
                }
            }
        };
            mikeHTTP httpget = new mikeHTTP(loadHtml, (LnwApplication) getApplication());
            httpget.execute(new String[]{how2payUrl});

        super.onCreate(savedInstanceState);

    }

    /**
     * State for the layout listener in loadHtml, reset before each listener is attached.
     */
    int count_change = 0;
    int fix_multiple_height = 0;

    private void alertLnwPayNotReady() {
        AlertDialog.Builder alert_dialog = new AlertDialog.Builder(this);
        alert_dialog.setMessage(R.string.lwnpay_not_ready);
        alert_dialog.setPositiveButton(getResources().getString(R.string.goto_site),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MyAnalyticHelper.doTrack("เปิดเว็บไซต์ร้านค้า", MyAnalyticAction.openLink, MyAnalyticCategory.shop, getApplication());
                        Intent httpIntent = new Intent(
                                Intent.ACTION_VIEW, Uri.parse("http://"+shopData.shopDomain));
                        startActivity(httpIntent);
                        dialog.dismiss();
                    }
                });
        alert_dialog.setNegativeButton(getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alert_dialog.show();
    }

    /**
     * The value, a bank account number or the tag paypal or payatall, becomes the selected_choice
     * extra; users who are not logged in are sent to the login page instead.
     */
    private void openPaySelectOrder(String value) {
        if (((LnwApplication)getApplication()).loginStatus) {
            Intent paySelectOrder = new Intent(this, PaySelectOrderView.class);
            // add select
            paySelectOrder.putExtra("selected_choice", value);
            // The shop is passed on under the same class-name key that onCreate reads from its own
            // intent.
            MikeUtils.setNewResource(ShopData.class.toString(), shopData, paySelectOrder);
            startActivity(paySelectOrder);
        }
        else {
            // open login!
            MikeHub.openLoginPage(this);
        }
    }

    @Override
    protected void onDestroy() {

        // Drawables are unbound from the content root before super.onDestroy, and the shared
        // fields are cleared afterwards.
        MikeUtils.unbindDrawables(this.findViewById(android.R.id.content), true);
        System.gc();
        super.onDestroy();
        self = null;
        pd = null;
        shopData = null;
    }
}
