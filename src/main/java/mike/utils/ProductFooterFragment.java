/*
 * Base fragment for product footer pages. It sizes the shared product pager to at least the
 * visible screen area and can then scroll the product list. A subclass must set mainView before it
 * calls autoSetHeight. The work waits for the next global layout and the listener removes itself
 * after one run. onDestroy clears mainView, so a listener that fires after that returns at once.
 */
package mike.utils;

import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ListView;

import lnw.lnwshoplib.LnwFragment;
import lnw.lnwshoplib.R;

/**
 * A {@link LnwFragment} that mapping the product prepare view of LnwShop
 */
public class ProductFooterFragment extends LnwFragment {
    /**
     * The page height in pixels; -1 means none has been set. The clamp below raises any smaller
     * value, including -1, to the free screen height.
     */
    public int myHeight = -1;
    protected ViewGroup mainView;

    public void autoSetHeight(final boolean isScroll) {
        if (mainView == null)
            return;
        mainView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (mainView == null)
                    return;
                // mainView gets myHeight only when its tag is the Integer 2 or any String. Any
                // other tag, or no tag, leaves its size alone.
                if (mainView.getTag() != null) {
                    if (mainView.getTag() instanceof Integer) {
                        if ((Integer) mainView.getTag() == 2) {
                            MikeUtils.setSize(mainView, MikeUtils.defaultValue, myHeight);
                        }
                    } else if (mainView.getTag() instanceof String) {
                        MikeUtils.setSize(mainView, MikeUtils.defaultValue, myHeight);
                    }
                }
                // These ids are looked up in the host activity, so the activity must contain
                // my_product_view with a product_list, product_pager, product_header and
                // product_selector.
                final View productView = getActivity().findViewById(R.id.my_product_view);
                final ListView pList = (ListView) productView.findViewById(R.id.product_list);
                final View pagerView = pList.findViewById(R.id.product_pager);
                final View pHeader = productView.findViewById(R.id.product_header);
                final View pSelector = productView.findViewById(R.id.product_selector);

                Point sizeScreen = MikeUtils.getDisplaySize(getActivity());
                int statusBarOffset = MikeUtils.getStatusBarHeight(getActivity());
                // the pager fills at least the screen below the selector and status bar
                int userHeight = myHeight;
                // For example, with a screen height of 1920, a 120px selector and a 60px status
                // bar, the floor is 1740. A myHeight of 900 or -1 becomes 1740, while 2500 stays
                // 2500.
                if (userHeight < (sizeScreen.y - pSelector.getHeight() - statusBarOffset)) {
                    userHeight = (sizeScreen.y - pSelector.getHeight() - statusBarOffset);
                }
                MikeUtils.setSize(pagerView, MikeUtils.defaultValue, userHeight);
                // The listener removes itself so that the resize runs only once per autoSetHeight
                // call.
                MikeUtils.removeOnGlobalLayoutListener(mainView, this);
                // A second one-shot listener waits for the layout that follows the resize and then
                // scrolls the list over 200 ms. The distance is the header height minus the
                // selector height, for example 600 - 120 = 480 px.
                if (isScroll) {
                    mainView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            pList.smoothScrollBy(pHeader.getHeight() - pSelector.getHeight(), 200);
                            MikeUtils.removeOnGlobalLayoutListener(mainView, this);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing mainView makes pending layout listeners return early.
        mainView = null;
    }
}
