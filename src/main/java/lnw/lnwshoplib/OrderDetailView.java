package lnw.lnwshoplib;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import lnw.lnwshop.datatype.ShopData;
import lnw.lnwshoplib.interfaces.MikeHTTPInterface;

import mike.utils.MikeMapView;
import mike.utils.MikeUtils;
import mike.utils.mikeHTTP;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One order (extra orderID) of a shop: its card as in the order list, with the checkout bar that
 * reports its payment while it waits for one, then its product lines and totals.
 */
public class OrderDetailView extends LnwActivity {
    OrderDetailView self;
    LnwApplication lnwapp;
    ShopData shopData;
    String orderID;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        self = null;
        lnwapp = null;
        shopData = null;
        orderID = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        self = this;
        lnwapp = (LnwApplication) getApplication();
        shopData = (ShopData) MikeUtils.getNewResource(getIntent(), ShopData.class.toString());
        orderID = getIntent().getStringExtra("orderID");
        setTitle("รายการสั่งซื้อ " + orderID);
        setContentView(R.layout.order_detail_view);
        mainLoad();
    }

    private void mainLoad() {
        new mikeHTTP(new MikeHTTPInterface() {
            @Override
            public void onResponse(String res) {
                if (self == null) {
                    return;
                }
                try {
                    JSONObject json = MikeUtils.mikeReadJson(res, self, true);
                    if (MikeUtils.checkJsonError(json)) {
                        return;
                    }
                    JSONObject order = json.getJSONObject("order");
                    LayoutInflater inflater = getLayoutInflater();
                    OrderSelectOrderView.setOrderToView(self, order, findViewById(R.id.order_detail_top_view),
                            MikeUtils.getScreenSize(self), inflater, shopData, false);

                    ViewGroup lines = (ViewGroup) findViewById(R.id.order_detail_lines);
                    lines.removeAllViews();
                    JSONArray products = order.getJSONArray("products");
                    for (int i = 0; i < products.length(); i++) {
                        JSONObject p = products.getJSONObject(i);
                        MikeMapView.setCartPriceView(lines, false, 0, p.getString("name") + " x" + p.getString("quantity"),
                                MikeUtils.getCurrencyString(p.getString("amount"), 2), inflater, false);
                    }
                    MikeMapView.setCartPriceView(lines, false, 0, "ราคาสินค้า", MikeUtils.getCurrencyString(order.getString("product_price"), 2), inflater);
                    if (Double.valueOf(order.getString("discount")) > 0) {
                        MikeMapView.setCartPriceView(lines, false, Color.RED, "ส่วนลด",
                                "-" + MikeUtils.getCurrencyString(order.getString("discount"), 2), inflater);
                    }
                    JSONObject shipping = order.getJSONObject("shipping");
                    MikeMapView.setCartPriceView(lines, false, 0, "ค่าจัดส่ง (" + shipping.getString("name") + ")",
                            MikeUtils.getCurrencyString(shipping.getString("price"), 2), inflater);
                    MikeMapView.setCartPriceView(lines, true, 0, "ยอดรวม", MikeUtils.getCurrencyString(order.getString("price"), 2), inflater);
                } catch (Exception e) {
                    MikeUtils.mikeHandleError(e, "order detail : read order fail -> " + res);
                }
            }
        }, lnwapp).execute(MikeUtils.getNewApiURL(shopData) + "/json/order/" + orderID + "?" + MikeUtils.getCookieWithTime(lnwapp));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // InformBankView always reports a cancel, so the order is read again whenever it closes.
        if (requestCode == LnwApplication.requestCodeInformBankView) {
            mainLoad();
        }
    }
}
