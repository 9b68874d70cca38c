package lnw.lnwshoplib;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.List;

import lnw.lnwshop.datatype.ShopData;
import lnw.lnwshoplib.datatype.CartPreferenceType;
import lnw.lnwshoplib.datatype.ZeroType;
import lnw.lnwshoplib.interfaces.MikeHTTPInterface;

import mike.utils.MikeHub;
import mike.utils.MikeMapView;
import mike.utils.MikeUtils;
import mike.utils.mikeHTTP;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Checkout step after the cart basket: the user picks one of the account's delivery addresses (the
 * last one picked is remembered) and confirms, which places the order and opens CartCompleteView.
 */
public class CartAddressView extends LnwActivity {
	CartAddressView self;
	LnwApplication lnwapp;
	ShopData shopData;
	ProgressDialog pd;
	SharedPreferences prefs;
	String selectedAddr = null;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		self = null;
		lnwapp = null;
		shopData = null;
		pd = null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		self = this;
		lnwapp = (LnwApplication) getApplication();
		setTitle("ที่อยู่จัดส่ง");
		setContentView(R.layout.cart_address_view);
		shopData = (ShopData) MikeUtils.getNewResource(getIntent(), ShopData.class.toString());
		prefs = getSharedPreferences(CartPreferenceType.class.toString(), Context.MODE_PRIVATE);
		selectedAddr = prefs.getString(CartPreferenceType.selectedAddr, null);
		findViewById(R.id.cart_address_submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmOrder();
			}
		});
		pd = MikeUtils.getProgressDialog(this, "loading address...");
		new mikeHTTP(new MikeHTTPInterface() {
			@Override
			public void onResponse(String body) {
				if (self == null) return;
				MikeUtils.dismissProgressDialog(pd);
				try {
					JSONObject json = MikeUtils.mikeReadJson(body, self, true);
					if (MikeUtils.checkJsonError(json)) return;
					showAddresses(json.getJSONArray("addresses"));
				} catch (Exception e) {
					MikeUtils.mikeHandleError(e, "cart address : read address fail " + body);
				}
			}
		}, lnwapp).execute(MikeUtils.getNewApiURL(shopData) + "/json/cart_address?" + MikeUtils.getCookieWithTime(lnwapp));
	}

	private void showAddresses(JSONArray addresses) throws Exception {
		ViewGroup container = (ViewGroup) findViewById(R.id.cart_address_container);
		if (addresses.length() == 0) {
			container.addView(MikeUtils.getZero(ZeroType.no_address, this));
			findViewById(R.id.cart_address_submit).setVisibility(View.GONE);
			return;
		}
		boolean found = false;
		for (int i = 0; i < addresses.length(); i++) {
			found |= addresses.getJSONObject(i).getString("id").equals(selectedAddr);
		}
		if (!found) selectedAddr = addresses.getJSONObject(0).getString("id");
		for (int i = 0; i < addresses.length(); i++) {
			JSONObject address = addresses.getJSONObject(i);
			View row = getLayoutInflater().inflate(R.layout.cart_address_row, container, false);
			MikeUtils.setTextView(row, R.id.cart_address_name, address.getString("name"));
			MikeUtils.setTextView(row, R.id.cart_address_text, address.getString("address") + "\n" + address.getString("tel"));
			row.setTag(address);
			MikeMapView.setAddressViewStatus(row, address.getString("id").equals(selectedAddr));
			MikeUtils.setClickEffect(row);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ViewGroup con = (ViewGroup) v.getParent();
					for (int x = 0; x < con.getChildCount(); x++) {
						MikeMapView.setAddressViewStatus(con.getChildAt(x), con.getChildAt(x) == v);
					}
					selectedAddr = ((JSONObject) v.getTag()).optString("id");
					prefs.edit().putString(CartPreferenceType.selectedAddr, selectedAddr).apply();
				}
			});
			container.addView(row);
		}
	}

	/** Places the order for the chosen address; on success the cart screens close and the order is shown. */
	private void confirmOrder() {
		if (selectedAddr == null) return;
		List<Pair<String, String>> params = new ArrayList<>();
		params.add(new Pair<String, String>("address_id", selectedAddr));
		pd = MikeUtils.getProgressDialog(this, "confirming order...");
		new mikeHTTP(params, new MikeHTTPInterface() {
			@Override
			public void onResponse(String body) {
				if (self == null) return;
				MikeUtils.dismissProgressDialog(pd);
				try {
					JSONObject json = MikeUtils.mikeReadJson(body, self, true);
					if (MikeUtils.checkJsonError(json)) return;
					if (json.getInt("error") != 0) {
						MikeUtils.showAlert(new AlertDialog.Builder(self).setTitle("สั่งซื้อไม่สำเร็จ")
								.setMessage(json.optString("error_key")).setPositiveButton("OK", null).create());
						return;
					}
					JSONObject order = json.getJSONObject("order");
					MikeHub.openCartComplete(self, order.getString("id"), order.getString("price"), shopData);
					baseAct.callKill("cart");
					finish();
				} catch (Exception e) {
					MikeUtils.mikeHandleError(e, "cart address : confirm order fail " + body);
				}
			}
		}).execute(MikeUtils.getNewApiURL(shopData) + "/json/cart_confirm?" + MikeUtils.getCookieWithTime(lnwapp));
	}
}
