package mike.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;
import android.widget.TextView;

/**
 * Single-line TextView that scrolls its text from right to left as a marquee. Each pass starts
 * with the text just outside the right edge, ends with it just outside the left edge, takes the
 * duration set by setRndDuration, and then starts again.
 */
public class ScrollTextView extends TextView {
	private Scroller scroller;
	private int rndDuration = 10000;

	public ScrollTextView(Context context) {
		super(context);
		setSingleLine();
		setEllipsize(null);
	}

	public ScrollTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSingleLine();
		setEllipsize(null);
	}

	/** Duration of one pass, in milliseconds. */
	public void setRndDuration(int duration) {
		rndDuration = duration;
	}

	public void startScroll() {
		int visibleWidth = getWidth() - getTotalPaddingLeft() - getTotalPaddingRight();
		int textWidth = (int) getPaint().measureText(getText().toString());
		scroller = new Scroller(getContext(), new LinearInterpolator());
		setScroller(scroller);
		scroller.startScroll(-visibleWidth, 0, visibleWidth + textWidth, 0, rndDuration);
		setVisibility(VISIBLE);
		invalidate();
	}

	@Override
	public void computeScroll() {
		super.computeScroll();
		if (scroller != null && scroller.isFinished() && rndDuration > 0) {
			startScroll();
		}
	}
}
