/*
 * Hosts a ShopCategoryView fragment built from a category id and shop data taken from the intent.
 * When launched by a search intent, it instead forwards the query to SearchViews and finishes. The
 * search branch reads shop data from the application's tempVar map and uses the static
 * MainActivity.searchFlag, so a repeated search intent opens the search view only once.
 */
package lnw.lnwshoplib;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import lnw.lnwshop.datatype.ShopData;

import mike.utils.MikeUtils;

public class ShopCategoryViewContainer extends LnwFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The result is set to OK before any branch, so callers see OK even when the activity
		// finishes at once.
		setResult(RESULT_OK);

		// handle intent search
		if (Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
			LnwApplication myApp = (LnwApplication) getApplication();
			if(myApp.tempVar.get("shopData") != null) {
				if(MainActivity.searchFlag) {
					// dont search again
				} else {
					// 1. open search view
					Intent searchIntent = new Intent(this, SearchViews.class);
					searchIntent.putExtra("query", getIntent().getStringExtra("query"));
					searchIntent.putExtra("type", "product");
					MikeUtils.setNewResource(ShopData.class.toString(), myApp.tempVar.get("shopData"), searchIntent);
					MainActivity.searchFlag = true;
					startActivity(searchIntent);
				}
			} else {
				Toast.makeText(this, "shop data not available", Toast.LENGTH_SHORT).show();
			}
			finish();
			return;
		}
		
		if (isFinishing()) {
			return;
		}
		String cat_id = getIntent().getExtras().getString("id");
		ShopData shopData = (ShopData) MikeUtils.getNewResource(getIntent(), ShopData.class.toString());

		if(shopData != null) {
			baseAct.registerKill(shopData.shopID);
		}

		// Create the fragment and add it as our sole content.
		if (savedInstanceState == null) {
			ShopCategoryView shopHomeView = ShopCategoryView.newInstance(cat_id, shopData);
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, shopHomeView, "shopView").commit();
		}
		
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		final View content = findViewById(android.R.id.content);
		MikeUtils.unbindDrawables(content, true);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
}
