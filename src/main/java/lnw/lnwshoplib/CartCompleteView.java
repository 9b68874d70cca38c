package lnw.lnwshoplib;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import lnw.lnwshop.datatype.ShopData;

import mike.utils.MikeUtils;

/**
 * Shown once an order is placed (MikeHub.openCartComplete): the order id and the amount to pay,
 * with the way on to report the payment in InformBankView.
 */
public class CartCompleteView extends LnwActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("สั่งซื้อเรียบร้อย");
		setContentView(R.layout.cart_complete_view);
		final String orderID = getIntent().getStringExtra("order_id");
		final String price = getIntent().getStringExtra("default_price");
		final ShopData shopData = (ShopData) MikeUtils.getNewResource(getIntent(), ShopData.class.toString());
		MikeUtils.setTextView(this, R.id.cart_complete_order, "เลขที่สั่งซื้อ #" + orderID);
		MikeUtils.setTextView(this, R.id.cart_complete_price, "ยอดที่ต้องชำระ " + MikeUtils.getCurrencyString(price, 2) + MikeUtils.bahtStr);
		findViewById(R.id.cart_complete_inform).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CartCompleteView.this, InformBankView.class);
				intent.putExtra("orderID", orderID);
				intent.putExtra("default_price", price);
				MikeUtils.setNewResource(ShopData.class.toString(), shopData, intent);
				startActivityForResult(intent, LnwApplication.requestCodeInformBankView);
			}
		});
	}
}
