/*
 * Pages through a product's image URLs with one ProductImageView per URL. It records the id of
 * each fragment it creates. destroyItem removes each fragment outright, so a page that is
 * revisited is built new by getItem. The constructor reads imgsurl.length, so the array must not
 * be null.
 */
package mike.utils;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;

import lnw.lnwshoplib.ProductImageView;

/**
 * A {@link FragmentPagerAdapter} that mapping every image of each product
 */
public class ProductImageAdapter extends FragmentPagerAdapter {
    private FragmentManager fmg;
    private int[] fragmentIDs;
    private String[] imgsurl;

    public ProductImageAdapter(FragmentManager fm, String[] imgsurl) {
        super(fm);
        this.imgsurl = imgsurl;
        // fragmentIDs has one slot per image, indexed by page position. getItem fills the slot
        // when it builds that page.
        fragmentIDs = new int[imgsurl.length];
        fmg = fm;

    }

    @Override
    public Fragment getItem(int position) {
        ProductImageView v = ProductImageView.newInstance(imgsurl[position], position);
        fragmentIDs[position] = v.getId();
        return v;
    }

    @Override
    public int getCount() {
        return imgsurl.length;
    }

    @Override
    public void destroyItem(ViewGroup container, final int position, Object object) {
        // The fragment is removed and the removal is run at once, before the base adapter's own
        // destroyItem. A later visit to this position then calls getItem again.
        final Fragment fragment = (Fragment) object;
        FragmentManager manager = fragment.getFragmentManager();
        FragmentTransaction trans = manager.beginTransaction();
        trans.remove(fragment);
        trans.commit();
        manager.executePendingTransactions();
        super.destroyItem(container, position, object);
    }

}
