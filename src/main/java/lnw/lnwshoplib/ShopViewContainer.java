/*
 * Hosts the shop screen fragment or, when started by a search intent, forwards the query to
 * SearchViews and finishes. A normal launch registers the activity in the application's
 * shopProductStack, takes the shop from the intent or falls back to a demo shop, makes it the
 * current shop and adds a ShopView tagged "shopView". MainActivity.searchFlag stops repeated
 * search launches: it is set when a search is forwarded and cleared whenever this activity
 * resumes. While the black cover is visible, back press calls openSideMenu on the fragment instead
 * of leaving.
 */
package lnw.lnwshoplib;

import android.app.SearchManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Toast;

import lnw.lnwshop.datatype.ShopData;

import mike.utils.MikeUtils;

public class ShopViewContainer extends LnwFragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The search branch needs a shop cached in tempVar["shopData"]; either way it ends with
        // finish(), so no fragment is shown.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            LnwApplication application = (LnwApplication) getApplication();
            if(application.tempVar.get("shopData") != null){
                // While searchFlag is already true, no further SearchViews is started.
                if (MainActivity.searchFlag == false) {

                    Intent i = new Intent(this, SearchViews.class);
                    i.putExtra(SearchManager.QUERY, getIntent().getStringExtra(SearchManager.QUERY));
                    i.putExtra("type", "product");

                    MikeUtils.setNewResource(ShopData.class.toString(),application.tempVar.get("shopData"),i);

                    MainActivity.searchFlag = true;
                    startActivity(i);
                }
            }else{
                Toast.makeText(this, "shop data not available", Toast.LENGTH_SHORT).show();
                //we do not have the shop data to continue the action
            }

            finish();
        }
        else {
            LnwApplication application = (LnwApplication) getApplication();

            // The contains check keeps at most one stack entry per instance.
            if (!application.shopProductStack.contains(this))
                application.shopProductStack.add(this);

            // On recreation the fragment manager restores the fragment itself, so it is added only
            // on first creation.
            if (savedInstanceState == null && !isFinishing()) {

                ShopData shopData = (ShopData) MikeUtils.getNewResource(getIntent(), ShopData.class.toString());
                // fall back to the demo shop when no shop was passed in
                if(shopData == null){
                    shopData = new ShopData("demo.shop-host.example");
                    shopData.shopID = "38033";
                }
                application.setCurrentShop(shopData);
                ShopView shopView = ShopView.newInstance(shopData);

                // onResume and onBackPressed find the fragment by the "shopView" tag;
                // commitAllowingStateLoss lets the commit go through even after state has been
                // saved.
                getSupportFragmentManager().beginTransaction().add(android.R.id.content, shopView, "shopView").commitAllowingStateLoss();

            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The activity leaves the shop stack before super.onDestroy, and its content drawables are
     * unbound afterwards.
     */
    @Override
    protected void onDestroy() {
        ((LnwApplication) getApplication()).shopProductStack.remove(this);
        super.onDestroy();
        MikeUtils.unbindDrawables(findViewById(android.R.id.content), true);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        Log.d("myapp", "shop view container resumed "+getSupportFragmentManager().findFragmentByTag("shopView").toString());
        // Resuming here re-enables forwarding of a new search.
        MainActivity.searchFlag = false;
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Without the cover view in the layout, back press is ignored.
        if (findViewById(R.id.shop_black_cover) == null) {
            return;
        }
         if (findViewById(R.id.shop_black_cover).getVisibility() == View.VISIBLE) {
             ((ShopView) getSupportFragmentManager().findFragmentByTag("shopView")).openSideMenu();
        } else {
            super.onBackPressed();
        }
    }
}
