/*
 * Makes one page per entry of a sub-product JSON array. Each ProductSubFragment gets its entry and
 * the shared product URL. The count is the array length, so subProductData must not be null.
 */
package mike.utils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import lnw.lnwshoplib.ProductSubFragment;

import org.json.JSONArray;

/**
 * A {@link androidx.fragment.app.FragmentPagerAdapter} that mapping sub-product Fragment
 */
public class ProductSubFooterAdapter extends FragmentPagerAdapter {
    JSONArray subProductData;
    String productURL;

    public ProductSubFooterAdapter(FragmentManager fm, JSONArray subProductData, String productURL) {
        super(fm);
        this.subProductData = subProductData;
        this.productURL = productURL;
    }

    @Override
    public Fragment getItem(int position) {
        try {
            // A position past the end of the array returns null. If an entry is not a JSON object,
            // getJSONObject throws; the error is passed to mikeHandleError and null is returned.
            if (position < subProductData.length()) {
                return ProductSubFragment.newInstance(subProductData.getJSONObject(position), productURL);
            }
        } catch (Exception e) {
            MikeUtils.mikeHandleError(e, "sub product adapter");
        }
        return null;
    }

    @Override
    public int getCount() {
        return subProductData.length();
    }

}
