/*
 * An Android screen that shows one payment and the orders it paid for. onCreate reads the payment
 * JSON and shop data from the launching Intent, draws the payment summary at the top, then calls
 * mainLoad. mainLoad sends one HTTP request per order id, and each reply adds an order to
 * orderDatas and creates or refreshes the list adapter. The adapter calls back into getView to
 * build each row; tapping a row opens OrderDetailView, and tapping a product image opens that
 * product. A successful login result runs mainLoad again.
 */
package lnw.lnwshoplib;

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
import lnw.lnwshoplib.datatype.ProductData2;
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

public class PaymentDetailView extends LnwActivity implements
	EasyAdapterInterface {
    /**
     * Parsed from the "paymentData" extra; if parsing fails it stays null, and both the header
     * rendering and mainLoad then fail inside their own catch blocks.
     */
    JSONObject paymentData;
    EasyAdapter ordersAdapter;
    ShopData shopData;
    LnwApplication lnwapp;
    /**
     * Lets the anonymous listeners and callbacks below refer to the activity.
     */
    PaymentDetailView self;
    Point scrSize;
    PullToRefreshListView mainList;
    /**
     * Orders are added in the order their replies arrive, not in order_ids order, because the
     * requests run separately.
     */
    JSONArray orderDatas = new JSONArray();

    @Override
    protected void onDestroy() {
	super.onDestroy();
	// Clearing orderDatas here is what lets a reply that arrives after the activity is gone return
	// early at the null check in onResponse.
	paymentData = null;
	ordersAdapter = null;
	shopData = null;
	lnwapp = null;
	orderDatas = null;
	self = null;
	scrSize = null;
	MikeUtils.removeResource(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	self = this;
	setContentView(R.layout.payment_view);
	lnwapp = (LnwApplication) getApplication();
	scrSize = MikeUtils.getScreenSize(this);
	try {
	    paymentData = new JSONObject(getIntent().getStringExtra(
		    "paymentData"));

	} catch (Exception e) {
	    MikeUtils.mikeHandleError(e,
		    "payment detail : parse payment data fail");
	}

	shopData = (ShopData) MikeUtils.getNewResource(getIntent(),
		ShopData.class.toString());
	mainList = (PullToRefreshListView) findViewById(R.id.payment_main_list);
	// Pull-to-refresh is switched off, so this list is used only as a plain list.
	mainList.setMode(PullToRefreshBase.Mode.DISABLED);

	// The header is drawn before any order request starts, so it shows even if every request
	// fails.
	duplicateReadingPayment();
	mainLoad();

    }

    private void mainLoad() {
	try {
	    JSONArray ids = paymentData.getJSONArray("order_ids");
	    for (int i = 0; i < ids.length(); i++) {
		// Ids arrive as strings; a non-numeric one throws, and the outer catch then ends the loop,
		// so later ids are never requested.
		int ordersID = Integer.valueOf(ids.getString(i));
		// The URL is the shop's API base, then "/json/order/", the id and the cookie query; for id
		// 42 it becomes base + "/json/order/42?" + cookie.
		new mikeHTTP(new MikeHTTPInterface() {

		    @Override
		    public void onResponse(String res) {
			try {
			    // A null list means onDestroy has already run.
			    if (orderDatas == null) {
				return;
			    }
			    JSONObject result = MikeUtils.mikeReadJson(res,
				    self, true);
			    // An error response is skipped; the orders that did arrive are still listed.
			    if (MikeUtils.checkJsonError(result)) {
				return;
			    }
			    JSONObject orderTemp = result.getJSONObject("order");
			    orderDatas.put(orderTemp);
			    // The list is refreshed as each order arrives. The adapter wraps orderDatas directly,
			    // so later puts become visible through notifyDataSetChanged without rebuilding it.
			    if (ordersAdapter == null) {
				ordersAdapter = new EasyAdapter(self,
					orderDatas,
					EasyAdapter.AdapterMode.order_order,
					self);
				mainList.setAdapter(ordersAdapter);
			    } else {
				ordersAdapter.notifyDataSetChanged();
			    }
			} catch (Exception e) {
			    MikeUtils.mikeHandleError(e,
				    "payment detail : read order fail -> "
					    + res);
			}
		    }
		}, (LnwApplication) getApplication()).execute(MikeUtils
			.getNewApiURL(shopData)
			+ "/json/order/"
			+ ordersID
			+ "?"
			+ MikeUtils.getCookieWithTime(lnwapp));
	    }
	} catch (Exception e) {
	    MikeUtils.mikeHandleError(e,
		    "payment detail view : read order ids fail");
	}
    }

    private void duplicateReadingPayment() {
	try {

	    View view = findViewById(R.id.payment_top_view);

	    MikeMapView.setPaymentToView(paymentData, view, scrSize,
		    getLayoutInflater(), false);

	    OrderUtils.showHideCheckout(view, false);
	    OrderUtils.showHideShieldIcon(view, false);
	    OrderUtils.showHideChannel(view, false);
	    OrderUtils.setFullWhiteBG(view, true);

	} catch (Exception e) {
	    MikeUtils.mikeHandleError(e, "payment detail view fail render");
	}
    }

    /**
     * Called by EasyAdapter for each row; object is the matching JSONObject from orderDatas.
     */
    @Override
    public View getView(int position, View convertView, Object object,
	    LayoutInflater mInflater, ViewGroup parent) throws JSONException {
	View mainView = convertView;
	// Fixed text and hidden views are set only when a row is first inflated, because a recycled
	// convertView keeps them.
	if (mainView == null) {
	    mainView = mInflater.inflate(R.layout.order_row, null);
	    ((TextView) mainView.findViewById(R.id.order_check_out_text))
		    .setText("ดูข้อมูล");
	    mainView.findViewById(R.id.order_status_text).setVisibility(
		    View.INVISIBLE);
	    mainView.findViewById(R.id.order_time_text).setVisibility(
		    View.INVISIBLE);
	    OrderUtils.showHideStatusIcon(mainView, false);

	}

	JSONObject orderObj = (JSONObject) object;

	MikeUtils.setTextView(mainView, R.id.order_title_text,
		orderObj.getString("id"));

	MikeUtils.setTextView(mainView, R.id.order_price_text,
		MikeUtils.getCurrencyString(orderObj.getString("price"), 2)
			+ MikeUtils.bahtStr);
	// The shield is set both ways because a recycled row may still show the icon from a previous
	// order.
	if (orderObj.getInt("lnwpay_flag") == 1) {
	    View sIcon = OrderUtils.showHideShieldIcon(mainView, true);
	    ((ImageView) sIcon).setImageResource(R.drawable.lnwpay_shield);
	} else {
	    OrderUtils.showHideShieldIcon(mainView, false);
	}

	OrderUtils.setChannel(mainView, orderObj.getString("channel"));

	View pScroll = mainView.findViewById(R.id.order_product_scroll);
	// Only the top margin changes, to 52dp; the other three sides keep MikeUtils.defaultValue.
	MikeUtils.setMargin(
		pScroll,
		new int[] {
			MikeUtils.defaultValue,
			MikeUtils.convertDip2Pixels(pScroll.getContext(), 52),
			MikeUtils.defaultValue, MikeUtils.defaultValue });
	ViewGroup subScroll = (ViewGroup) mainView.findViewById(
		R.id.order_product_sub_scroll);
	// The row height is 144/360 of the screen width; for a 720 px screen that is 720*144/360 = 288
	// px.
	MikeUtils.setSizeList(mainView, scrSize.x,
		(scrSize.x * 144) / 360);

	JSONArray pList = orderObj.getJSONArray("products");
	MikeMapView.setProductToOrderRow(pList, mainView, mInflater, scrSize,
		R.id.order_product_scroll, R.id.order_product_sub_scroll);

	// Child h of the sub-scroll is treated as the image for product h, so setProductToOrderRow
	// must add the children in list order; its tag is passed to ProductData2.
	for (int h = 0; h < pList.length(); h++) {
	    View pImg = subScroll.getChildAt(h);
	    MikeUtils.setClickEffect(pImg);
	    pImg.setOnClickListener(new View.OnClickListener() {

		@Override
		public void onClick(View v) {
		    openProduct(new ProductData2(v.getTag().toString(),
			    shopData));

		}
	    });
	}
	// The row's click listener reads the order id from this tag and sends it as the "orderID"
	// extra.
	mainView.setTag(orderObj.getString("id"));

	MikeUtils.setClickEffect(mainView);
	mainView.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		if (v.getTag() != null) {
		    Intent intent = new Intent(self, OrderDetailView.class);
		    intent.putExtra("orderID", v.getTag().toString());
		    MikeUtils.setNewResource(ShopData.class.toString(),
			    shopData, intent);
		    self.startActivity(intent);

		}
	    }
	});

	return mainView;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	super.onActivityResult(requestCode, resultCode, data);

	// Reloads orders only after a login that ended with RESULT_OK.
	if (requestCode == LnwApplication.requestCodeLoginView) {
	    if (resultCode == RESULT_OK) {
		mainLoad();
	    }
	}
    }

}
