/*
 * Stand-in for the ImageViewTouchViewPager of the imagezoom library, which is in none of that
 * library's releases on Maven Central (the 1.0.5 AAR used here has ImageViewTouch without it).
 * A ViewPager over ImageViewTouch pages that leaves a horizontal drag to a zoomed-in image while
 * that image can still pan that way, and turns the page only once the image is at its edge.
 */
package it.sephiroth.android.library.imagezoom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class ImageViewTouchViewPager extends ViewPager {

    public ImageViewTouchViewPager(Context context) {
        super(context);
    }

    public ImageViewTouchViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof ImageViewTouch) {
            return ((ImageViewTouch) v).canScroll(dx);
        }
        return super.canScroll(v, checkV, dx, x, y);
    }
}
