package mike.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager whose height wraps the page on screen, so it can sit in a list with WRAP_CONTENT
 * height. An exact height from the parent is kept as is.
 */
public class HeightWrappingViewPager extends ViewPager {

	public HeightWrappingViewPager(Context context) {
		super(context);
	}

	public HeightWrappingViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
			// The page on screen is the child whose left edge is nearest the scroll position.
			View current = null;
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				if (((LayoutParams) child.getLayoutParams()).isDecor) continue;
				if (current == null || Math.abs(child.getLeft() - getScrollX()) < Math.abs(current.getLeft() - getScrollX())) {
					current = child;
				}
			}
			if (current != null) {
				current.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				heightMeasureSpec = MeasureSpec.makeMeasureSpec(current.getMeasuredHeight() + getPaddingTop() + getPaddingBottom(), MeasureSpec.EXACTLY);
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
