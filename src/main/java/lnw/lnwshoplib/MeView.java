package lnw.lnwshoplib;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import lnw.lnwshop.datatype.ShopData;
import lnw.lnwshoplib.datatype.LnwProfileData;
import lnw.lnwshoplib.datatype.ZeroType;
import lnw.lnwshoplib.interfaces.BooleanCall;
import lnw.lnwshoplib.interfaces.LnwFavouriteInterface;
import lnw.lnwshoplib.interfaces.LnwMeInterface;
import lnw.lnwshoplib.interfaces.LnwMyShopInterface;

import mike.utils.MikeHub;
import mike.utils.MikeUtils;

/**
 * The Account tab: log in and out, the profile, orders and payments, the app shop's cart, the
 * history, and the user's own and favourite shops.
 */
public class MeView extends LnwFragment implements LnwMeInterface, LnwMyShopInterface, LnwFavouriteInterface {

	View root;
	LnwApplication lnwapp;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.me_view, container, false);
		lnwapp = (LnwApplication) getActivity().getApplication();
		View.OnClickListener click = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int id = v.getId();
				if (id == R.id.me_login) {
					if (lnwapp.loginStatus) onLogout(new LnwProfileData());
					else onLogin();
				}
				else if (id == R.id.me_profile) onOpenEditProfile();
				else if (id == R.id.me_orders) onOpenOrders();
				else if (id == R.id.me_payments) onOpenPayments();
				else if (id == R.id.me_cart) onOpenCarts();
				else if (id == R.id.me_history) onOpenHistory();
				else if (id == R.id.me_myshop) onOpenMyShop();
				else if (id == R.id.me_favourite) onOpenFavourite();
			}
		};
		for (int id : new int[]{R.id.me_login, R.id.me_profile, R.id.me_orders, R.id.me_payments, R.id.me_cart,
				R.id.me_history, R.id.me_myshop, R.id.me_favourite}) {
			root.findViewById(id).setOnClickListener(click);
		}
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		// A login that just finished has a cookie but no profile yet.
		if (lnwapp.loginStatus && lnwapp.userData == null && lnwapp.lnwCookie != null) {
			MikeUtils.loadUserProfile(getActivity(), new BooleanCall() {
				@Override
				public void CallBack(boolean result) {
					showAccount();
				}
			});
		}
		showAccount();
	}

	void showAccount() {
		if (getActivity() == null) return;
		boolean member = lnwapp.loginStatus && lnwapp.userData != null;
		((TextView) root.findViewById(R.id.me_login)).setText(lnwapp.loginStatus ? "ออกจากระบบ" : "เข้าสู่ระบบ");
		root.findViewById(R.id.me_member).setVisibility(member ? View.VISIBLE : View.GONE);
		((ViewGroup) root.findViewById(R.id.me_shops)).removeAllViews();
		if (member)
			MikeUtils.setProfileData(MikeUtils.getScreenSize(getActivity()), root, lnwapp.userData);
	}

	/** Lists shops under the buttons; a tap opens the shop. */
	void showShops(ArrayList<ShopData> shops, ZeroType empty, final LnwMyShopInterface opener) {
		ViewGroup box = (ViewGroup) root.findViewById(R.id.me_shops);
		box.removeAllViews();
		if (shops == null || shops.isEmpty()) {
			box.addView(MikeUtils.getZero(empty, getActivity()));
			return;
		}
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		for (final ShopData shop : shops) {
			View row = inflater.inflate(R.layout.history_shop, box, false);
			row.findViewById(R.id.history_shop_date).setVisibility(View.GONE);
			MikeUtils.setTextView(row, R.id.history_shop_name, shop.shopName);
			MikeUtils.setTextView(row, R.id.history_shop_detail, shop.shopDomain);
			MikeUtils.loadImageTo(shop.shopImageURL, (android.widget.ImageView) row.findViewById(R.id.history_shop_image), null);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					opener.onOpenShop(shop);
				}
			});
			box.addView(row);
		}
	}

	@Override
	public void onLogin() {
		MikeHub.openLoginPage(this);
	}

	@Override
	public void onLogout(LnwProfileData userData) {
		MikeUtils.setLoginStatus(lnwapp, getActivity(), false, null);
		showAccount();
	}

	@Override
	public void onOpenEditProfile() {
		startActivity(new Intent(getActivity(), AccountInfoView.class));
	}

	@Override
	public void onOpenOrders() {
		Intent i = new Intent(getActivity(), OrderSelctShopView.class);
		i.putExtra("mode", "order");
		startActivityForResult(i, LnwApplication.requestCodeOrderSelectShopView);
	}

	@Override
	public void onOpenCarts() {
		MikeHub.openCartBasket(this, lnwapp.yourAppShopData);
	}

	@Override
	public void onOpenPayments() {
		Intent i = new Intent(getActivity(), OrderSelctShopView.class);
		i.putExtra("mode", "payment");
		startActivityForResult(i, LnwApplication.requestCodeOrderSelectShopView);
	}

	@Override
	public void onOpenHistory() {
		startActivity(new Intent(getActivity(), HistoryView.class));
	}

	@Override
	public void onOpenMyShop() {
		showShops(lnwapp.userData.myShops, ZeroType.no_myshop, this);
	}

	@Override
	public void onOpenFavourite() {
		showShops(lnwapp.userData.favShops, ZeroType.no_favourite, this);
	}

	@Override
	public void onOpenShop(ShopData s) {
		((LnwFragmentActivity) getActivity()).baseAct.openshop(s, getActivity());
	}
}
