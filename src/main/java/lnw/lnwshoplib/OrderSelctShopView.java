/*
 * Lists shops where the user has orders or payments, chosen by the "mode" extra, and opens order
 * selection for the tapped shop in the same mode. Shops saved in the order-shop history file are
 * shown first, arriving one at a time through onReadShopHistoryDone. When history gives nothing,
 * one request per favourite shop asks that shop's JSON endpoint for its order count. Shops with a
 * positive count are added and saved to history. shopCheckCount and shopLoadedCount, shared across
 * those responses, drive the footer text and decide when to show the empty state.
 */
package lnw.lnwshoplib;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

import lnw.lnwshop.datatype.ShopData;
import lnw.lnwshoplib.datatype.ZeroType;
import lnw.lnwshoplib.interfaces.EasyAdapterInterface;
import lnw.lnwshoplib.interfaces.MikeHTTPInterface;

import mike.utils.EasyAdapter;
import mike.utils.MikeHub;
import mike.utils.MikeUtils;
import mike.utils.SaveSerialToFile;
import mike.utils.mikeHTTP;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderSelctShopView extends LnwActivity implements EasyAdapterInterface, ShopData.onReadHistoryCompleted {

    LnwApplication lnwapp;
    OrderSelctShopView self;
    EasyAdapter shopAdapter;
    PullToRefreshListView mainList;
    TextView footerView;
    /**
     * Shared with the adapter: shops are appended here and the adapter is then notified.
     */
    ArrayList<Object> shopDatas = new ArrayList<Object>();
    /**
     * Replaced by the "mode" extra. A value other than "order" or "payment" queries the endpoint
     * with an empty mode and shows the payment empty view.
     */
    String viewMode = "order";
    /**
     * Number of favourite shops found with a positive order_num.
     */
    int shopCheckCount = 0;
    /**
     * Number of favourite-shop requests answered, whether or not they carried data.
     */
    int shopLoadedCount = 0;

    /**
     * The response callback checks self and the history callback checks mainList, so late answers
     * stop after these are nulled.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        self = null;
        shopAdapter = null;
        shopDatas = null;
        lnwapp = null;
        mainList = null;
        footerView = null;
        viewMode = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Point pos = MikeUtils.getScreenSize(this);
        lnwapp = (LnwApplication) getApplication();
        Intent intent = getIntent();
        viewMode = intent.getStringExtra("mode");
        self = this;
        setTitle("เลือกร้านค้า");

        setContentView(R.layout.favourite_view);
        mainList = (PullToRefreshListView) findViewById(R.id.favourite_list);
        mainList.setMode(PullToRefreshBase.Mode.DISABLED);
        View headerSpace = new View(this);
        MikeUtils.setSizeList(headerSpace, pos.x, 5);
        // A spacer header the width of the screen and 5 high, added before any other header.
        mainList.getRefreshableView().addHeaderView(headerSpace);

        // Without a logged-in user the screen closes at once, passing the no_user_data text back
        // under "reason"; the return skips the rest of setup.
        if (lnwapp.userData == null) {
            Intent returnIntent = getIntent();
            returnIntent.putExtra("reason", getString(R.string.no_user_data));
            setResult(LnwApplication.requestCodeOrderSelectShopView, returnIntent);
            finish();
            return;
        }
        MikeUtils.setProfileData(MikeUtils.getScreenSize(this), findViewById(android.R.id.content), lnwapp.userData);

        footerView = new TextView(this);
        footerView.setGravity(Gravity.CENTER);
        // load from cache 
        mainList.getRefreshableView().addFooterView(footerView);
        mainLoad();
        mainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View itemview, int index, long arg3) {
                // Only rows tagged with a ShopData in getView react, so the spacer, empty and
                // footer rows are ignored.
                if (itemview.getTag() instanceof ShopData) {
                    Log.d("lnw", "onitem clicckkkkk");
                    MikeHub.openOrderSelectOrder(self, viewMode, (ShopData) itemview.getTag());
                }
            }
        });
    }

    private void mainLoad() {
        // check from history first, fall back to the favorite shops
        boolean isLoadded = ShopData.getShopFromHistory(this, this, SaveSerialToFile.SerialMode.OrderShop, lnwapp.userData.user_id);
        // A false result means nothing came from history, so favourites are checked right away;
        // otherwise shops arrive later through onReadShopHistoryDone.
        if (!isLoadded) {
            checkFromFavorite();
        }
    }

    private void checkFromFavorite() {
        footerView.setText("checking orders from favorite...");
        int shopFav = lnwapp.userData.favShops.size();
        // With no favourites the empty state shows at once and the footer is removed. The fixed
        // 500 height holds only until layout gives the list a height to copy.
        if (shopFav == 0) {
            final View zeroView;
            if (viewMode.equals("order")) {
                zeroView = MikeUtils.getZero(ZeroType.no_order, this);
            } else {
                zeroView = MikeUtils.getZero(ZeroType.no_payment, this);
            }
            MikeUtils.setSize(zeroView, MikeUtils.defaultValue, 500);
            mainList.getRefreshableView().addHeaderView(zeroView);
            mainList.setBackgroundColor(MikeUtils.zeroBGColor);
            mainList.setMode(PullToRefreshBase.Mode.DISABLED);
            mainList.setAdapter(null);
            mainList.getRefreshableView().removeFooterView(footerView);
            mainList.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            if (mainList.getHeight() > 0) {
                                MikeUtils.setSize(zeroView, MikeUtils.defaultValue, mainList.getHeight());
                                MikeUtils.removeOnGlobalLayoutListener(mainList, this);
                            }
                        }
                    });
        } else {
            for (int i = 0; i < shopFav; i++) {
                ShopData shop = lnwapp.userData.favShops.get(i);
                String mode = "";
                if (viewMode.equals("order")) {
                    mode = "orders";
                } else if (viewMode.equals("payment")) {
                    mode = "payments";
                } else {
                    mode = "";
                }
                // In order mode this builds the shop's API base plus "/json/orders?" and the timed
                // cookie.
                String url = MikeUtils.getNewApiURL(shop) + "/json/" + mode + "?" + MikeUtils.getCookieWithTime(lnwapp);

                // The loop index is passed as userData so each answer can be matched to its
                // favourite shop.
                new mikeHTTP(new MikeHTTPInterface() {
                    @Override
                    public void onResponse(String response, Object userData) {
                        if (self == null) {
                            return;
                        }
                        if (response != null) {
                            try {
                                JSONObject json = MikeUtils.mikeReadJson(response, self, true);

                                if (MikeUtils.checkJsonError(json)) {
                                    return;
                                }
                                // Both modes read "order_num", and only a count above zero adds
                                // the shop.
                                if (!json.isNull("order_num") && Integer.valueOf(json.getString("order_num")) > 0) {
                                    shopCheckCount++;
                                    int shopIndex = (Integer) userData;
                                    ShopData shop = lnwapp.userData.favShops.get(shopIndex);
                                    shopDatas.add(shop);
                                    // Each found shop is written to history so the next visit can
                                    // skip these requests.
                                    new SaveSerialToFile(getApplicationContext(), SaveSerialToFile.SerialMode.OrderShop, lnwapp.userData.user_id, null).execute(shop);
                                    if (shopAdapter == null) {
                                        shopAdapter = new EasyAdapter(self, shopDatas, EasyAdapter.AdapterMode.order_shop, self);
                                        mainList.setAdapter(shopAdapter);
                                    } else {
                                        // Posting runs the notify on the list's own thread.
                                        mainList.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                shopAdapter.notifyDataSetChanged();
                                            }
                                        });
                                    }
                                }
                            } catch (Exception ex) {
                                MikeUtils.mikeHandleError(ex, "order select shop read data fail");
                            }
                        }
                        // Example: 1 gives "1 shop" and 3 gives "3 shops".
                        MikeUtils.setTextView(self, R.id.fav_shop_amount, shopCheckCount + " shop" + ((shopCheckCount > 1) ? "s" : ""));
                        shopLoadedCount++;
                        // Once every favourite has answered, the screen shows either the empty
                        // state or the final list without the footer. Example before then: 4
                        // favourites, 3 answered and 1 found gives "get 1 from 3 shops (all
                        // favorite=4)".
                        if (shopLoadedCount >= lnwapp.userData.favShops.size()) {
                            if (shopAdapter == null) {
                                // The lookup avoids adding a second empty view if one tagged
                                // "zero" is already in the list.
                                if (mainList.findViewWithTag("zero") == null) {
                                    View zeroView;
                                    if (viewMode.equals("order")) {
                                        zeroView = MikeUtils.getZero(ZeroType.no_order, self);
                                    } else {
                                        zeroView = MikeUtils.getZero(ZeroType.no_payment, self);
                                    }
                                    MikeUtils.setSize(zeroView, mainList.getWidth(), mainList.getHeight());
                                    mainList.getRefreshableView().addHeaderView(zeroView);
                                    mainList.setMode(PullToRefreshBase.Mode.DISABLED);
                                    mainList.setAdapter(null);

                                }
                            } else {
                                shopAdapter.notifyDataSetChanged();
                                mainList.getRefreshableView().removeFooterView(footerView);
                            }
                        } else {
                            footerView.setText("get " + shopCheckCount + " from " + shopLoadedCount + " shops (all favorite=" + lnwapp.userData.favShops.size() + ")");
                        }
                    }
                }, i, (LnwApplication) getApplication()).execute(url);
            }
        }
    }

    /**
     * Reuses the recycled row when given one, and the date field is hidden for new rows. The image
     * reloads only when the shop id stored on the image differs from this shop's, so a recycled
     * row showing the same shop keeps its picture.
     */
    @Override
    public View getView(int position, View convertView, Object getObj, LayoutInflater mInflater, ViewGroup parent) throws JSONException {
        View v = convertView;
        if (v == null) {
            v = mInflater.inflate(R.layout.history_shop, null);
            v.findViewById(R.id.history_shop_date).setVisibility(View.GONE);
        }
        ShopData shop = (ShopData) getObj;
        MikeUtils.setTextView(v, R.id.history_shop_name, shop.getShopName());
        MikeUtils.setTextView(v, R.id.history_shop_detail, shop.shopDomain);
        
        ImageView imv = (ImageView) v.findViewById(R.id.history_shop_image);
        if (imv.getTag() != null) {
            if (!imv.getTag().equals(shop.shopID)) {
                MikeUtils.loadImageTo(shop.shopImageURL, imv, null);
            }
        } else {
            MikeUtils.loadImageTo(shop.shopImageURL, imv, null);
        }
        imv.setTag(shop.shopID);
        
        
        v.setTag(shop);
        return v;
    }

    /**
     * Called for each shop read from history; sdcardReadSize is shown as a percent, and the footer
     * goes away at 100 or at zero and below. A read size equal to minus sdcardAmount, such as -4
     * when the amount is 4, adds nothing and falls back to favourites when no shop has been
     * listed.
     */
    @Override
    public void onReadShopHistoryDone(ShopData[] shopData, int sdcardReadSize, int sdcardAmount) {
        if (mainList == null) {
            return;
        }
        if (shopData != null) {
            // hide footer 
            if (sdcardReadSize == 100 || sdcardReadSize <= 0) {
                mainList.getRefreshableView().removeFooterView(footerView);
            } else {
                footerView.setText("load order shops " + sdcardReadSize + " %");
            }
            if (sdcardReadSize != (sdcardAmount * -1)) {
                shopDatas.add(shopData[0]);
                MikeUtils.setTextView(this, R.id.fav_shop_amount, shopDatas.size() + " shop" + ((shopDatas.size() > 1) ? "s" : ""));
                if (shopAdapter == null) {
                    shopAdapter = new EasyAdapter(this, shopDatas, EasyAdapter.AdapterMode.order_shop, this);
                    mainList.setAdapter(shopAdapter);
                } else {
                    shopAdapter.notifyDataSetChanged();
                }
            } else {
                if (shopDatas.size() == 0) {
                    checkFromFavorite();
                }
            }
        }

    }
    
    /**
     * After a successful login from this screen, loading starts again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == LnwApplication.requestCodeLoginView && resultCode == RESULT_OK){
            mainLoad();
        }
    }

}
