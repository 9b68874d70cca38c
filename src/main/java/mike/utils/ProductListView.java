package mike.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;

import lnw.lnwshoplib.R;

/**
 * A {@link ListView} for LnwShopLib
 */
public class ProductListView extends ListView {
    /**
     * Page 2 is the web view page. Other code sets this field when the pager changes.
     */
    public int currentPage;

    public ProductListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProductListView(Context context, AttributeSet attrs,
                           int defStyle) {
        super(context, attrs, defStyle);
    }

    public ProductListView(Context context) {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        //if onInterceptTouchEvent return false, then webview get that event as onTouch
        if (currentPage == 2) { //page set to be webview
            WebView w = (WebView) findViewById(R.id.product_detail);
            LinearLayout l = (LinearLayout) ((ViewGroup) getParent()).findViewById(R.id.product_selector);
            if (w != null && l != null) {
                // The selector counts as at the top once its y is below 1px.
                boolean atTop = (l.getY() < 1);
                if (atTop) {
                    // Not intercepting lets the web view scroll its own content instead of the
                    // list.
                    return false; //selector reached the top, let the webview handle the touch
                }
            }
        }
        return super.onInterceptTouchEvent(event);
    }
}
