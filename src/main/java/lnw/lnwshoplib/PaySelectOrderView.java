/*
 * Lets the user tick the unpaid orders of one shop and passes them on for payment. onCreate reads
 * the shop and the payment channel from the intent, shows a zero total, wires up the pay button
 * and starts mainLoad. mainLoad fetches the shop's orders and adds a row for each order awaiting
 * payment. Tapping a row adds or removes its order object in selected and redraws the total from
 * getSum. The pay button joins the chosen ids with commas and starts the next screen, passing the
 * shop on through setNewResource.
 */
package lnw.lnwshoplib;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;

import lnw.lnwshop.datatype.ShopData;
import lnw.lnwshoplib.datatype.ZeroType;
import lnw.lnwshoplib.interfaces.MikeHTTPInterface;

import mike.utils.MikeUtils;
import mike.utils.OrderUtils;
import mike.utils.mikeHTTP;

import org.json.JSONArray;
import org.json.JSONObject;

import tow.utils.TowUtils;

/**
 * Picks the unpaid orders of a shop to pay through the channel chosen on ShopHow2PayView (extra
 * selected_choice: "paypal", "payatall" or a bank account number). PayPal and Pay@All go on to
 * InformPayView, a bank to InformBankView with that account preselected.
 */
public class PaySelectOrderView extends LnwActivity {
    PaySelectOrderView self;
    LnwApplication lnwapp;
    ShopData shopData;
    String choice;
    ArrayList<JSONObject> selected = new ArrayList<JSONObject>();

    @Override
    protected void onDestroy() {
        super.onDestroy();
        self = null;
        lnwapp = null;
        shopData = null;
        selected = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        self = this;
        lnwapp = (LnwApplication) getApplication();
        // ShopData comes from the shared resource map filled by the previous screen, not from an
        // intent extra; it is null when none was passed.
        shopData = (ShopData) MikeUtils.getNewResource(getIntent(), ShopData.class.toString());
        choice = getIntent().getStringExtra("selected_choice");
        setTitle("เลือกรายการที่ต้องการชำระ");
        setContentView(R.layout.pay_select_order);
        // Shows the zero total, "0.00 ฿", before any order is picked.
        showSum();
        findViewById(R.id.pay_select_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selected.isEmpty()) {
                    Toast.makeText(self, "กรุณาเลือกรายการสั่งซื้อที่ต้องการชำระ", Toast.LENGTH_SHORT).show();
                    return;
                }
                String ids = "";
                for (JSONObject o : selected) {
                    // Ids are joined with commas in the order they were tapped; picking order 101
                    // and then order 205 gives "101,205".
                    ids += (ids.length() > 0 ? "," : "") + o.optString("id");
                }
                Intent intent;
                // Any value other than these two channel names is taken as a bank account number.
                if (choice.equals("paypal") || choice.equals("payatall")) {
                    intent = new Intent(self, InformPayView.class);
                    intent.putExtra("pay_type", choice);
                    intent.putExtra("orderIDs", ids);
                } else {
                    intent = new Intent(self, InformBankView.class);
                    intent.putExtra("orderID", ids);
                    // This is the double's plain string form, so a total of 249.5 is sent as
                    // "249.5".
                    intent.putExtra("default_price", "" + getSum());
                    intent.putExtra("default_bank", choice);
                }
                MikeUtils.setNewResource(ShopData.class.toString(), shopData, intent);
                startActivity(intent);
            }
        });
        mainLoad();
    }

    private void mainLoad() {
        new mikeHTTP(new MikeHTTPInterface() {
            @Override
            public void onResponse(String res) {
                // The request can answer after onDestroy has cleared self; the screen is gone by
                // then, so nothing is drawn.
                if (self == null) {
                    return;
                }
                try {
                    JSONObject json = MikeUtils.mikeReadJson(res, self, true);
                    // With showError true, mikeReadJson has already shown a toast for an
                    // unreadable reply or a lost login, so this only stops.
                    if (MikeUtils.checkJsonError(json)) {
                        return;
                    }
                    ViewGroup holder = (ViewGroup) findViewById(R.id.pay_select_orders);
                    JSONArray orders = json.getJSONArray("orders");
                    for (int i = 0; i < orders.length(); i++) {
                        if (orders.getJSONObject(i).getString("status").equals(OrderUtils.WAIT_PAYMENT)) {
                            holder.addView(getRow(orders.getJSONObject(i)));
                        }
                    }
                    // When no row was added, the empty state takes the list's place and the pay
                    // button is hidden, since there is nothing to pick.
                    if (holder.getChildCount() == 0) {
                        holder.addView(MikeUtils.getZero(ZeroType.no_order, self));
                        findViewById(R.id.pay_select_button).setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    MikeUtils.mikeHandleError(e, "pay select order : read orders fail");
                }
            }
        }, lnwapp).execute(MikeUtils.getNewApiURL(shopData) + "/json/orders?" + MikeUtils.getCookieWithTime(lnwapp));
    }

    /** An order_mini_row whose tick shows whether the order is picked; a tap flips it. */
    private View getRow(final JSONObject order) throws Exception {
        View row = getLayoutInflater().inflate(R.layout.order_mini_row, null);
        MikeUtils.setTextView(row, R.id.textView1, "ID: " + order.getString("id"));
        MikeUtils.setTextView(row, R.id.textView2, MikeUtils.getCurrencyString(order.getString("price"), 2) + MikeUtils.bahtStr);
        MikeUtils.setTextView(row, R.id.textView3, "สั่งเมื่อ " + TowUtils.getConvertDate(order.getString("time")));
        // The row's picture is the first image of the order's first product.
        MikeUtils.loadImageTo(order.getJSONArray("products").getJSONObject(0).getString("images"),
                (ImageView) row.findViewById(R.id.imageView2), null);
        final ImageView tick = (ImageView) row.findViewById(R.id.imageView1);
        tick.setImageResource(R.drawable.cart_gray_mark);
        MikeUtils.setClickEffect(row);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // JSONObject does not override equals, so remove finds the same object this row
                // captured. A false result means the order was not picked, so it is added instead.
                if (selected.remove(order)) {
                    tick.setImageResource(R.drawable.cart_gray_mark);
                } else {
                    selected.add(order);
                    tick.setImageResource(R.drawable.cart_right_mark);
                }
                showSum();
            }
        });
        return row;
    }

    private double getSum() {
        double sum = 0;
        for (JSONObject o : selected) {
            // Prices are parsed on each call; "150.00" and "99.5" add up to 249.5.
            sum += Double.valueOf(o.optString("price"));
        }
        return sum;
    }

    private void showSum() {
        // The total is shown with two decimals and thousands commas, so 1249.5 appears as
        // "1,249.50 ฿".
        MikeUtils.setTextView(this, R.id.pay_select_sum, "ยอดรวม " + MikeUtils.getCurrencyString("" + getSum(), 2) + MikeUtils.bahtStr);
    }
}
