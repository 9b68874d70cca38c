/*
 * Shows the orders being paid through an external channel named by the "pay_type" extra, with
 * their fee-inclusive total, and submits a payment notice. onCreate reads ShopData, "pay_type" and
 * "orderIDs" from the intent, then calls mainLoad. mainLoad fetches "inform_<payType>", adds a row
 * for each listed order, and sums their prices into sumPrice. It also reads the fee settings
 * stored under the payType key. The confirm button sends orderIDs, sumPrice and the comment text
 * to a submit endpoint chosen by payType, then opens LnwBrowserView with the URL and post body it
 * gets back. A successful login result reloads the data.
 */
package lnw.lnwshoplib;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.util.Pair;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import lnw.lnwshop.datatype.ShopData;
import lnw.lnwshoplib.interfaces.MikeHTTPInterface;

import mike.utils.MikeUtils;
import mike.utils.MyAnalyticAction;
import mike.utils.MyAnalyticCategory;
import mike.utils.MyAnalyticHelper;
import mike.utils.OrderUtils;
import mike.utils.mikeHTTP;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InformPayView extends LnwActivity{

    /**
     * Holds this activity for use inside the anonymous listeners; it is cleared in onDestroy.
     */
    InformPayView self;
    LnwApplication lnwapp;

    ShopData shopData;

    ProgressDialog pd;

    /**
     * Reset and accumulated in mainLoad from the matched order prices; it is the "amount" the
     * confirm button sends, so it reflects the last completed load.
     */
    double sumPrice;
    /**
     * Percentage read from "percent_fee"; calcFee divides by 100 minus this value.
     */
    double payFee;
    double constFee;
    double finalPrice;

    /**
     * Picks the load endpoint, the key of the fee object in the response, and the submit endpoint.
     */
    String payType = null;
    /**
     * Comma-separated order IDs, sent unchanged as "orders" and used to filter which returned
     * orders get a row.
     */
    String orderIDs = null;

    /**
     * Drops this class's references after LnwActivity's teardown, which unregisters the receiver
     * and unbinds drawables.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        self = null;
        lnwapp = null;
        shopData = null;
        pd = null;
        payType = null;
        orderIDs = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The caller sees a canceled result unless it is changed later; no path in this class
        // changes it.
        setResult(RESULT_CANCELED);

        self = this;
        lnwapp = (LnwApplication)getApplication();

        setContentView(R.layout.inform_paypal);

        // Looked up by the class-name string; when it is null, mainLoad finishes the activity.
        shopData = (ShopData)MikeUtils.getNewResource(getIntent(),
                ShopData.class.toString());

        payType = getIntent().getStringExtra("pay_type");
        orderIDs = getIntent().getStringExtra("orderIDs");

        setTitle(payType);
        //////// begin main flow ////////////////////////////////////////////////////////////
        mainLoad();
        ///////////////////////////////////////////////////////////////////////////////////////

        View confirmButton = findViewById(R.id.inform_pay_button);
        MikeUtils.setClickEffect(confirmButton);
        confirmButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                MyAnalyticHelper.doTrack("กดแจ้งชำระเงินทาง PayPal", MyAnalyticAction.click, MyAnalyticCategory.payment, getApplication());
                // The shop's API base plus "/json/", to which an endpoint name and then the cookie
                // query are added.
                String urlApi = MikeUtils.getNewApiURL(shopData)+"/json/";

                // Only "paypal" and "payatall" add an endpoint name; any other value shows the
                // toast, and the request below is still built and sent with the bare "/json/"
                // path.
                if (payType.equals("paypal"))
                    urlApi += "inform_paypal_submit_login";
                else if (payType.equals("payatall"))
                    urlApi += "inform_payatall_submit_login";
                else
                    Toast.makeText(self,"เกิดการผิดพลาดในการใช้บริการ (invalid payment channel)",Toast.LENGTH_SHORT).show();

                urlApi += "?"+MikeUtils.getCookieWithTime(lnwapp);

                List<Pair<String, String>> params = new ArrayList<Pair<String,String>>();
                params.add(new Pair<String, String>("orders",orderIDs));
                // Java's double-to-string form, so a total of 150 is sent as "150.0"; the fee is
                // not included.
                params.add(new Pair<String, String>("amount",""+sumPrice));

                EditText txt = (EditText)self.findViewById(R.id.inform_pay_comment);
                params.add(new Pair<String, String>("detail",txt.getText().toString()));

                // Built with the parameter list, while the load request in mainLoad is built with
                // the application instead.
                mikeHTTP mh = new mikeHTTP(params, new MikeHTTPInterface() {
                    @Override
                    public void onResponse(String result) {
                        try{
                            JSONObject jObj = MikeUtils.mikeReadJson(result, self, true);
                            // When the helper reports an error, the handler stops here.
                            if (MikeUtils.checkJsonError(jObj)) return;

                            // Only error 0 opens the browser; any other value leaves the screen as
                            // it is.
                            if (jObj.getInt("error")==0){
                                Intent intent = new Intent(self, LnwBrowserView.class);
                                // The "post" object becomes an encoded body, and the cookie query
                                // is appended to the returned "url".
                                intent.putExtra("postString", jsonToPostStr(jObj.getJSONObject("post")));
                                intent.putExtra("urlString", jObj.getString("url")+"?"+MikeUtils.getCookieWithTime(lnwapp));
                                self.startActivity(intent);
                            }
                        }catch (Exception e){
                            MikeUtils.mikeHandleError(e,"inform pay sending pay ment fail");
                        }
                    }
                });
                mh.execute(urlApi);
            }
        });

        // This listener only records an analytics event; the text itself is read when the confirm
        // button is clicked.
        EditText txtComment = (EditText)self.findViewById(R.id.inform_pay_comment);
        txtComment.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                MyAnalyticHelper.doTrack("ใส่หมายเหตุเพิ่มเติมการขำระเงินทาง PayPal", MyAnalyticAction.click, MyAnalyticCategory.payment, getApplication());
            }
        });

    }

    private void mainLoad(){

        // Without shop data no API URL can be built, so the activity closes and no request is
        // made.
        if (shopData == null){
            finish();
            return;
        }

        mikeHTTP mh = new mikeHTTP(new MikeHTTPInterface() {
            @Override
            public void onResponse(String result) {
                try {
                    JSONObject jObj = MikeUtils.mikeReadJson(result, self, true);
                    if (MikeUtils.checkJsonError(jObj)) return;

                    // Cleared so that a reload after login sums the orders again from zero.
                    sumPrice = 0;

                    JSONArray jArr = jObj.getJSONArray("orders");
                    ViewGroup orderContainer = (ViewGroup)self.findViewById(R.id.inform_pay_orders);
                    for(int i=0;i<jArr.length();i++){
                        JSONObject orderData = jArr.getJSONObject(i);

                        // The ID must be one whole entry of the comma-separated ID list. Going
                        // through Integer.valueOf drops leading zeros and throws on a non-numeric ID.
                        if (Arrays.asList(orderIDs.split(",")).contains(""+Integer.valueOf(orderData.getString("id")))){
                            // Inflated without a parent; the layout params are set when the row is
                            // added to orderContainer.
                            final View v = getLayoutInflater().inflate(R.layout.order_mini_row, null);
                            MikeUtils.setTextView(v, R.id.textView1, "ID: "+orderData.getString("id"));
                            MikeUtils.setTextView(v, R.id.textView2, MikeUtils.getCurrencyString(orderData.getString("price"))+
                                    MikeUtils.bahtStr);
                            MikeUtils.setTextView(v, R.id.textView3, getTimeString(orderData.getString("time")));

                            final ImageView imgView = (ImageView)v.findViewById(R.id.imageView2);

                            // Uses the first product's "images" value; an empty "products" array
                            // throws, and the catch below then skips the rest of the load.
                            String imgPath = orderData.getJSONArray("products").getJSONObject(0).getString("images");

                            OrderUtils.hideOrderMiniRowChecker(v);

                            //divider line along the bottom of the row
                            {
                                // The cast of its params to RelativeLayout.LayoutParams relies on
                                // the row's root being a RelativeLayout; the bar is 2dp high and
                                // sits at the row's bottom.
                                View bar = new View(v.getContext());
                                ((ViewGroup)v).addView(bar);
                                bar.setBackgroundColor(getResources().getColor(R.color.lowGray));
                                MikeUtils.setSize(bar, ViewGroup.LayoutParams.MATCH_PARENT,
                                        MikeUtils.convertDip2Pixels(v.getContext(), 2));
                                RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)bar.getLayoutParams();
                                p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                                bar.setLayoutParams(p);
                            }

                            RequestListener rListener = new RequestListener() {
                                @Override
                                public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                                    // Once the image is loaded, waits for a layout pass with a
                                    // positive height, then sets the width equal to the height so
                                    // the image is square. It removes the listener so this
                                    // resizing happens only once.
                                    final ImageView vchanged = (ImageView)v.findViewById(R.id.imageView2);
                                    ViewTreeObserver vt = vchanged.getViewTreeObserver();
                                    vt.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                                        @Override
                                        public void onGlobalLayout() {
                                            if (vchanged.getHeight() > 0) {
                                                MikeUtils.setSize(vchanged, vchanged.getHeight(), vchanged.getHeight());
                                                MikeUtils.removeOnGlobalLayoutListener(vchanged, this);
                                            }
                                        }
                                    });
                                    // Returning false lets Glide place the image into the view
                                    // itself.
                                    return false;
                                }

                                @Override
                                public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                                    return false;
                                }
                            };
                            MikeUtils.loadImageTo(imgPath, imgView, rListener);

                            orderContainer.addView(v);
                            // Parsed with Double.valueOf, so prices "100" and "50.5" give a
                            // sumPrice of 150.5.
                            sumPrice += Double.valueOf(orderData.getString("price"));
                        }
                        
                    }

                    // Fee settings are stored under the payType key; a missing key throws and is
                    // logged below.
                    JSONObject feeData = jObj.getJSONObject(payType);
                    constFee = feeData.getDouble("const_fee");
                    payFee = feeData.getDouble("percent_fee");

                    MikeUtils.setTextView(self, R.id.inform_pay_sum,
                            MikeUtils.getCurrencyString(""+sumPrice)+MikeUtils.bahtStr);

                    // The total including the fee, shown beside the plain sum.
                    double fee = calcFee(sumPrice);

                    MikeUtils.setTextView(self, R.id.inform_pay_sum_fee,
                            MikeUtils.getCurrencyString(""+fee)+MikeUtils.bahtStr);

                    // Shows the raw percentage and the fixed fee with the response's currency
                    // code.
                    MikeUtils.setTextView(self, R.id.inform_pay_detail,
                            "- ค่าธรรมเนียม "+payFee+" % + "+constFee+" "+feeData.getString("currency_code")+" \n"+
                            "โดยระบบจะคำนวณค่าใช้จ่ายรวมทั้งหมดให้คุณในหน้าชำระเงินผ่าน "+payType+" \n"+
                            "- การชำระเงินผ่าน "+payType+" คุณไม่จำเป็นต้องแจ้งชำระเงินเนื่องจากระบบจะจัดการให้คุณทันที "+
                            "ที่คุณชำระเงินเสร็จสมบูรณ์");
                }catch (Exception e){
                    MikeUtils.mikeHandleError(e,"inform payx : read main json fail "+result);
                }
            }
        },(LnwApplication) getApplication());

        // The load endpoint is "inform_" followed by payType, with the cookie query appended.
        mh.execute(MikeUtils.getNewApiURL(shopData)+
                "/json/inform_"+payType+"?"+MikeUtils.getCookieWithTime(lnwapp));

    }

    /**
     * Builds URL-encoded key=value pairs joined by &, in the order the JSON iterator gives them. An
     * empty object gives an empty string.
     */
    private String jsonToPostStr(JSONObject jObj)
    throws JSONException, UnsupportedEncodingException{
        Iterator<?> keys = jObj.keys();
        String post = "";
        while(keys.hasNext() ) {
            String key = (String)keys.next();
            // Only the first pair has no leading "&"; URLEncoder turns a space into "+", so
            // {"a":"1 2"} gives "a=1+2".
            if (post.equals(""))
                post = URLEncoder.encode(key, "UTF-8")+"="+URLEncoder.encode(jObj.getString(key), "UTF-8");
            else
                post = post+ "&" +URLEncoder.encode(key, "UTF-8")+"="+URLEncoder.encode(jObj.getString(key), "UTF-8");
        }
        return post;
    }

    /**
     * Grosses the price up so that, after the percentage is taken off the total, price plus
     * constFee remains. With price 100, constFee 10 and payFee 4: 110*100/96 ≈ 114.58. A payFee of
     * 100 divides by zero and gives Infinity.
     */
    private double calcFee(double price){
        // ( price + const_fee ) / (100 - percent_fee) x 100

        return (price+constFee)*100/(100-payFee);
    }

    /**
     * Expects a "year-month-day time" string with one space; the time part is shown unchanged.
     */
    private String getTimeString(String time){
        String[] arr = time.split(" "); //date time

        // Index 0 is the year, 1 the month (parsed to pick the Thai month name) and 2 the day.
        String[] datearr = arr[0].split("-");

        String s = "สั่งเมื่อ "+datearr[2]+" "+MikeUtils.getMonthInThai(Integer.valueOf(datearr[1]))
                +" "+getShortYear(datearr[0])+", เวลา "+arr[1]+" น.";

        return s;
    }

    private String getShortYear(String year){
        // Adds 543 to convert to the Thai Buddhist era, so 1990 becomes 2533.
        int yr = Integer.valueOf(year)+543;
        // Keeps the third and fourth digits, so 2533 gives "33"; the year needs at least four
        // digits.
        return (""+yr).substring(2,4);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        super.onActivityResult(requestCode, resultCode, data);
        // After the login view returns OK, the orders and fees are loaded again.
        if (requestCode == LnwApplication.requestCodeLoginView){
            if (resultCode == RESULT_OK){
                mainLoad();
            }
        }

    }

}
