/*
 * Pages through a product's image URLs in full screen, one ProductImageFullFragment per URL. The
 * page index is passed along to each fragment. A null URL array gives zero pages.
 */
package mike.utils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import lnw.lnwshoplib.ProductImageFullFragment;

/**
 * A {@link FragmentPagerAdapter} that mapping every image of each product for full screen
 */
public class ProductFullImageAdapter extends FragmentPagerAdapter {
    private String[] imgsurl;

    public ProductFullImageAdapter(FragmentManager fm, String[] imgsurl) {
        super(fm);
        this.imgsurl = imgsurl;
    }

    @Override
    public Fragment getItem(int position) {
        return ProductImageFullFragment.newInstance(null, imgsurl[position], position);
    }

    @Override
    public int getCount() {
        if (imgsurl == null)
            return 0;
        else
            return imgsurl.length;
    }
}
