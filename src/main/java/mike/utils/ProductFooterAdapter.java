/*
 * Feeds a three-page product footer pager: page 0 is the overview, page 1 the description and page
 * 2 the discussion. Each page is built new from the product JSON and, except for the description,
 * the shop data. getItemPosition returns POSITION_NONE, so every data-set change rebuilds the
 * pages. destroyItem also removes each fragment from its manager, so a page that is revisited is
 * built again by getItem rather than reattached.
 */
package mike.utils;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;

import lnw.lnwshop.datatype.ShopData;
import lnw.lnwshoplib.ProductDescriptionView;
import lnw.lnwshoplib.ProductDiscussionView;
import lnw.lnwshoplib.ProductOverviewView;

import org.json.JSONObject;

/**
 * A {@link androidx.fragment.app.FragmentPagerAdapter} that mapping the product footer:
 * Overview Fragment, Description Fragment and Discussion Fragment
 */
public class ProductFooterAdapter extends FragmentPagerAdapter {
    JSONObject productData;
    ShopData shopData;

    public ProductFooterAdapter(FragmentManager fm, JSONObject productData, ShopData shopData) {
        super(fm);
        this.productData = productData;
        this.shopData = shopData;
    }

    @Override
    public Fragment getItem(int position) {
        // getCount limits positions to 0 to 2. Any other position falls through and returns null.
        switch (position) {
            case 0:
                return ProductOverviewView.newInstance(productData, shopData);
            case 1:
                return ProductDescriptionView.newInstance(productData);
            case 2:
                return ProductDiscussionView.newInstance(productData, shopData);
        }
        return null;
    }

    @Override
    public void destroyItem(ViewGroup container, final int position, Object object) {
        // The base adapter detaches the fragment first. Then a separate remove is committed and
        // run at once with executePendingTransactions, so the fragment is gone before the pager
        // asks for that position again.
        super.destroyItem(container, position, object);
        final Fragment fragment = (Fragment) object;
        FragmentManager manager = fragment.getFragmentManager();
        FragmentTransaction trans = manager.beginTransaction();
        trans.remove(fragment);
        trans.commit();
        manager.executePendingTransactions();
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE tells the pager that no existing page keeps its place, so
        // notifyDataSetChanged destroys every page and builds it again.
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return 3;
    }
}
