package lnw.lnwshoplib;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import lnw.lnwshop.datatype.ShopData;
import lnw.lnwshoplib.datatype.ZeroType;
import lnw.lnwshoplib.interfaces.EasyAdapterInterface;
import lnw.lnwshoplib.interfaces.MikeHTTPInterface;

import mike.utils.EasyAdapter;
import mike.utils.MikeMapView;
import mike.utils.MikeUtils;
import mike.utils.OrderUtils;
import mike.utils.mikeHTTP;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tow.utils.TowUtils;

/**
 * One shop's orders (extra mode "order") or payment reports (mode "payment") of the logged-in
 * user. An order row opens OrderDetailView, a payment row PaymentDetailView.
 */
public class OrderSelectOrderView extends LnwActivity implements EasyAdapterInterface {
    OrderSelectOrderView self;
    LnwApplication lnwapp;
    ShopData shopData;
    String viewMode;
    Point scrSize;
    PullToRefreshListView mainList;
    EasyAdapter adapter;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        self = null;
        lnwapp = null;
        shopData = null;
        mainList = null;
        adapter = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        self = this;
        lnwapp = (LnwApplication) getApplication();
        scrSize = MikeUtils.getScreenSize(this);
        viewMode = getIntent().getStringExtra("mode");
        shopData = (ShopData) MikeUtils.getNewResource(getIntent(), ShopData.class.toString());
        setTitle(viewMode.equals("payment") ? "รายการแจ้งชำระเงิน" : "รายการสั่งซื้อ");
        setContentView(R.layout.order_select_view);
        mainList = (PullToRefreshListView) findViewById(R.id.order_select_list);
        mainList.setMode(PullToRefreshBase.Mode.DISABLED);
        mainLoad();
    }

    private void mainLoad() {
        final String key = viewMode.equals("payment") ? "payments" : "orders";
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
                    JSONArray list = json.getJSONArray(key);
                    if (list.length() == 0) {
                        mainList.getRefreshableView().addHeaderView(MikeUtils.getZero(
                                key.equals("payments") ? ZeroType.no_payment : ZeroType.no_order, self));
                        mainList.setBackgroundColor(MikeUtils.zeroBGColor);
                    }
                    adapter = new EasyAdapter(self, list, EasyAdapter.AdapterMode.order_order, self);
                    mainList.setAdapter(adapter);
                } catch (Exception e) {
                    MikeUtils.mikeHandleError(e, "order select order : read " + key + " fail");
                }
            }
        }, lnwapp).execute(MikeUtils.getNewApiURL(shopData) + "/json/" + key + "?" + MikeUtils.getCookieWithTime(lnwapp));
    }

    @Override
    public View getView(int position, View convertView, Object object, LayoutInflater mInflater, ViewGroup parent) throws JSONException {
        final JSONObject data = (JSONObject) object;
        final boolean isPayment = viewMode.equals("payment");
        // Payment rows are recycled; order rows are inflated anew.
        View mainView = (isPayment && convertView != null) ? convertView : mInflater.inflate(R.layout.order_row, null);
        if (isPayment) {
            MikeMapView.setPaymentToView(data, mainView, scrSize, mInflater, true);
            OrderUtils.showHideCheckout(mainView, false);
            OrderUtils.showHideShieldIcon(mainView, false);
            OrderUtils.showHideChannel(mainView, false);
        } else {
            setOrderToView(self, data, mainView, scrSize, mInflater, shopData, true);
        }
        MikeUtils.setClickEffect(mainView);
        mainView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                if (isPayment) {
                    intent = new Intent(self, PaymentDetailView.class);
                    intent.putExtra("paymentData", data.toString());
                } else {
                    intent = new Intent(self, OrderDetailView.class);
                    intent.putExtra("orderID", data.optString("id"));
                }
                MikeUtils.setNewResource(ShopData.class.toString(), shopData, intent);
                startActivityForResult(intent, LnwApplication.requestCodeOrderDetailView);
            }
        });
        return mainView;
    }

    /**
     * Fills an order_row with one order: id, total, stage icon, status and time in the stage's
     * colour, channel and product pictures. An order waiting for payment shows the checkout bar,
     * which opens InformBankView to report its payment.
     */
    static void setOrderToView(final Activity act, final JSONObject order, View holder, Point scrSize,
                               LayoutInflater inflater, final ShopData shop, boolean isList) throws JSONException {
        String status = order.getString("status");
        MikeUtils.setTextView(holder, R.id.order_title_text, "OID " + order.getString("id"));
        MikeUtils.setTextView(holder, R.id.order_price_text,
                MikeUtils.getCurrencyString(order.getString("price"), 2) + MikeUtils.bahtStr);
        ((ImageView) holder.findViewById(R.id.order_title_status_icon)).setImageResource(OrderUtils.getStageImage(status));
        TextView statusText = (TextView) holder.findViewById(R.id.order_status_text);
        statusText.setText(getStatusText(status));
        statusText.setTextColor(act.getResources().getColor(OrderUtils.getOrderStatusColor(status)));
        MikeUtils.setTextView(holder, R.id.order_time_text, "สั่งเมื่อ " + TowUtils.getConvertDate(order.getString("time")));
        if (order.getInt("lnwpay_flag") == 1) {
            ((ImageView) OrderUtils.showHideShieldIcon(holder, true)).setImageResource(R.drawable.lnwpay_shield);
        } else {
            OrderUtils.showHideShieldIcon(holder, false);
        }
        OrderUtils.setChannel(holder, order.getString("channel"));
        MikeMapView.setProductToOrderRow(order.getJSONArray("products"), holder, inflater, scrSize,
                R.id.order_product_scroll, R.id.order_product_sub_scroll);
        // Rows keep a 360:184 ratio of the screen width, room for the status line and checkout bar.
        if (isList) MikeUtils.setSizeList(holder, scrSize.x, (scrSize.x * 184) / 360);
        else MikeUtils.setSize(holder, scrSize.x, (scrSize.x * 184) / 360);

        boolean unpaid = status.equals(OrderUtils.WAIT_PAYMENT);
        OrderUtils.showHideCheckout(holder, unpaid);
        holder.findViewById(R.id.checkout_bar).setOnClickListener(!unpaid ? null : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(act, InformBankView.class);
                intent.putExtra("orderID", order.optString("id"));
                intent.putExtra("default_price", order.optString("price"));
                MikeUtils.setNewResource(ShopData.class.toString(), shop, intent);
                act.startActivityForResult(intent, LnwApplication.requestCodeInformBankView);
            }
        });
    }

    /** The Thai name of an order status; an unknown status is shown as it is. */
    static String getStatusText(String status) {
        switch (status) {
            case OrderUtils.WAIT_ORDER: return "รอสั่งซื้อ";
            case OrderUtils.WAIT_ORDER_CONFIRM: return "รอร้านค้ายืนยันการสั่งซื้อ";
            case OrderUtils.WAIT_PAYMENT: return "รอชำระเงิน";
            case OrderUtils.WAIT_PAYMENT_VERIFY: return "รอตรวจสอบการชำระเงิน";
            case OrderUtils.WAIT_SEND: return "เตรียมสินค้า";
            case OrderUtils.PACKING: return "กำลังแพ็คสินค้า";
            case OrderUtils.WAIT_RECEIVE:
            case OrderUtils.SENT: return "อยู่ระหว่างจัดส่ง";
            case OrderUtils.WAIT_CONFIRM: return "รอยืนยันสินค้า";
            case OrderUtils.COMPLETED: return "เสร็จสิ้น";
            case OrderUtils.SUSPENDED: return "ระงับการสั่งซื้อ";
            case OrderUtils.EXPIRED: return "หมดอายุ";
            case OrderUtils.BUYER_CANCELLED: return "ยกเลิกการสั่งซื้อ";
            case OrderUtils.SELLER_CANCELLED: return "ปฏิเสธการสั่งซื้อ";
            case OrderUtils.REFUNDED: return "คืนเงินแล้ว";
            default: return status;
        }
    }
}
