package lnw.lnwshoplib;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import lnw.lnwshoplib.interfaces.EasyAdapterInterface;
import lnw.lnwshoplib.interfaces.ObjectCall;
import lnw.lnwshoplib.views.CouponRowView;

import mike.utils.EasyAdapter;
import mike.utils.MikeUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's own coupons (extra "mycoupons", a JSON array from the cart), one CouponRowView each.
 * Picking a usable one returns RESULT_OK with its id as "selected_coupon"; an unusable one opens its
 * condition page.
 */
public class CartSelectCouponView extends LnwActivity implements EasyAdapterInterface {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("เลือกคูปอง");
		setContentView(R.layout.cart_select_coupon);
		ListView list = (ListView) findViewById(R.id.coupon_list);
		list.setEmptyView(findViewById(R.id.coupon_empty));
		JSONArray coupons = new JSONArray();
		try {
			coupons = new JSONArray(getIntent().getStringExtra("mycoupons"));
		} catch (Exception e) {
			MikeUtils.mikeHandleError(e, "select coupon : read my coupons fail");
		}
		list.setAdapter(new EasyAdapter(this, coupons, EasyAdapter.AdapterMode.coupon, this));
	}

	@Override
	public View getView(int position, View convertView, Object data, LayoutInflater inflater, ViewGroup parent) throws JSONException {
		CouponRowView row = convertView instanceof CouponRowView ? (CouponRowView) convertView : new CouponRowView(this);
		row.readData((JSONObject) data, new ObjectCall() {
			@Override
			public void CallBack(Object o) {
				try {
					setResult(RESULT_OK, new Intent().putExtra("selected_coupon", ((JSONObject) o).getString("id")));
					finish();
				} catch (JSONException e) {
					MikeUtils.mikeHandleError(e, "select coupon : read coupon id fail");
				}
			}
		}, new ObjectCall() {
			@Override
			public void CallBack(Object o) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse((String) o)));
			}
		});
		return row;
	}
}
